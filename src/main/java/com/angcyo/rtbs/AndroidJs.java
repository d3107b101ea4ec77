package com.angcyo.rtbs;

/**
 * js 要执行的java代码对象包装, 配合js代码使用
 */
public interface AndroidJs {

}
