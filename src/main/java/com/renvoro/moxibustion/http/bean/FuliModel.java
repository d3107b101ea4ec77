/*
 * Response model that extends HttpBase and carries its result as a list of FuliSubModel entries.
 */
package com.renvoro.moxibustion.http.bean;

import java.util.List;

public class FuliModel extends HttpBase {

    private List<FuliSubModel> result;

    public List<FuliSubModel> getResult() {
        return result;
    }

    public void setResult(List<FuliSubModel> result) {
        this.result = result;
    }
}
