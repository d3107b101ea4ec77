// Stand-in for the app's backend: the web pages the app opens, built from the seed data, plus images, avatars, TTS audio and downloads.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Pages {
    private Pages() {
    }

    private static final String APP = "/ijoouChinaApp/ijoou_App/";

    /** Calls a handler of the app's JS bridge with a JSON string payload, once the bridge exists. */
    private static final String BRIDGE = "<script>function ij(n,d){var b=window.WebViewJavascriptBridge;"
            + "if(b){b.callHandler(n,JSON.stringify(d),function(r){});}"
            + "else{document.addEventListener('WebViewJavascriptBridgeReady',function(){ij(n,d);},false);}}</script>";

    static boolean serve(StubServer s, HttpExchange ex, StubServer.Req r) throws IOException {
        String path = r.path;
        Backend b = s.backend;
        if (path.startsWith("/img/") && path.endsWith(".png")) {
            StubServer.send(ex, 200, "image/png", png(path.substring(5)));
        } else if (path.startsWith("/upload/")) {
            byte[] bytes;
            synchronized (b) {
                bytes = b.uploads.get(path.substring(8));
            }
            if (bytes == null) return false;
            StubServer.send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
        } else if (path.matches("/tts/[0-9a-f]+\\.wav")) {
            File f = new File(s.dir, path.substring(1));
            if (!f.isFile()) return false;
            try (InputStream in = new FileInputStream(f)) {
                StubServer.send(ex, 200, "audio/wav", StubServer.readAll(in));
            }
        } else if (path.startsWith("/user/") && path.endsWith(".png")) { // avatar-bucket.example's default avatar
            StubServer.send(ex, 200, "image/png", png("avatar-default.png"));
        } else if (path.startsWith("/download/")) {
            StringBuilder sb = new StringBuilder();
            while (sb.length() < 4096) sb.append("stub update package ").append(path.substring(10)).append('\n');
            StubServer.send(ex, 200, "application/vnd.android.package-archive", sb.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith(APP) || path.startsWith("/ijoouWechat/") || path.equals("/healthApp/index.html")
                || path.equals("/app/index.html")) {
            String html;
            synchronized (b) {
                html = page(b, path, r);
            }
            if (html == null) return false;
            StubServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            return false;
        }
        return true;
    }

    private static String page(Backend b, String path, StubServer.Req r) {
        Seed d = b.seed;
        Backend.User u = b.auth(r.p("userId"), r.p("token"));
        // Keeps the login parameters on links to other detail pages.
        String login = u == null ? "" : "&userId=" + u.id + "&token=" + r.p("token");
        switch (path) {
            case APP + "symptomDetail.html": {
                Seed.Symptom y = d.symptomById.get(Backend.num(r.p("id"), -1));
                if (y == null) return html("症状详情", "<p>症状不存在</p>");
                StringBuilder sb = new StringBuilder("<img src='" + Backend.pic("symptom", y.id) + "'><h1>" + esc(y.name) + "</h1>")
                        .append("<p class='meta'>").append(esc(y.cls.name)).append(" · ").append(y.checkTimes).append("查看</p>")
                        .append("<p>").append(esc(y.intro)).append("</p><h2>推荐穴位</h2><ul>");
                for (int id : y.points) {
                    Seed.Point p = d.pointById.get(id);
                    sb.append("<li><a href='acupointDetail.html?id=").append(id).append(login).append("'>").append(esc(p.name))
                            .append("</a>：").append(esc(p.loc)).append("</li>");
                }
                sb.append("</ul><h2>施灸方法</h2><p>每穴温和灸10～15分钟，以局部温热、皮肤微红为度，每日或隔日一次。</p>");
                return html(y.name, sb + loginState(b, u, r, "symptom", y.id));
            }
            case APP + "acupointDetail.html": {
                Seed.Point p = d.pointById.get(Backend.num(r.p("id"), -1));
                if (p == null) return html("穴位详情", "<p>穴位不存在</p>");
                StringBuilder sb = new StringBuilder("<img src='" + Backend.pic("acupoint", p.id) + "'><h1>" + esc(p.name) + "</h1>")
                        .append("<p class='meta'>").append(esc(p.pinyin)).append(" · ").append(esc(p.meridian)).append("</p>")
                        .append("<h2>定位</h2><p>").append(esc(p.loc)).append("</p><h2>功效</h2><p>").append(esc(p.eff))
                        .append("</p><h2>相关症状</h2><ul>");
                for (Seed.Symptom y : d.symptomById.values()) {
                    for (int id : y.points) {
                        if (id == p.id) {
                            sb.append("<li><a href='symptomDetail.html?id=").append(y.id).append(login).append("'>")
                                    .append(esc(y.name)).append("</a></li>");
                        }
                    }
                }
                return html(p.name, sb + "</ul>" + loginState(b, u, r, "acupoint", p.id));
            }
            case APP + "articleDetail.html": {
                Seed.Article a = d.articleById.get(Backend.num(r.p("id"), -1));
                if (a == null) return html("资讯详情", "<p>文章不存在</p>");
                StringBuilder sb = new StringBuilder("<h1>" + esc(a.title) + "</h1><p class='meta'>" + esc(a.date));
                for (String t : a.tags.split(";")) sb.append(" <span class='tag'>").append(esc(t)).append("</span>");
                sb.append("</p><img src='").append(Backend.pic("information", a.id)).append("'><p>").append(esc(a.body)).append("</p><h2>评论</h2>");
                if (u != null) {
                    sb.append("<p><img class='avatar' src='").append(esc(r.p("ossHeadUrl").isEmpty() ? u.headUrl : r.p("ossHeadUrl")))
                            .append("'> ").append(esc(u.nickName)).append("：暂无评论，快来说两句吧。</p>");
                } else {
                    sb.append("<p><button onclick=\"ij('loginValue',{loginValue:'1004'})\">登录后评论</button></p>");
                }
                return html(a.title, sb + loginState(b, u, r, "information", a.id));
            }
            case APP + "message.html": {
                if (u == null) {
                    return html("消息中心", "<p>请先登录后查看消息</p><p><button onclick=\"ij('loginValue',{loginValue:'1004'})\">去登录</button></p>");
                }
                StringBuilder sb = new StringBuilder("<h1>消息中心</h1>");
                for (Seed.Msg m : d.messages) {
                    sb.append("<div class='card'><b>").append(esc(m.title)).append("</b><p>").append(esc(m.body))
                            .append("</p><button onclick=\"ij('msgToReply',{url:'").append(esc(m.url + login))
                            .append("'})\">查看</button></div>");
                }
                b.markMessagesRead(u);
                return html("消息中心", sb.toString());
            }
            case APP + "helper.html":
                return html("帮助与反馈", "<h1>帮助与反馈</h1>" + text(d.pages.get("help"))
                        + "<p><button onclick=\"ij('outLogin',{})\">关闭</button></p>");
            case APP + "ijoouService.html":
            case APP + "jxb/serviceAgreement.html":
                return html("用户服务协议", text(d.pages.get("service")));
            case APP + "jxb/userPrivacyAgreement.html":
                return html("隐私政策", text(d.pages.get("privacy")));
            case APP + "register.html": {
                Backend.User inviter = null;
                for (Backend.User x : b.users.values()) if (x.invitationCode.equals(r.p("invitationCode"))) inviter = x;
                return html("邀请注册", "<h1>邀请注册</h1><p>" + (inviter == null ? "欢迎加入灸小白" : "您的好友 " + esc(inviter.nickName) + " 邀请您加入灸小白")
                        + "，注册即送艾灸礼包！</p><p>邀请码：<b>" + esc(r.p("invitationCode")) + "</b></p><p>下载 App，使用手机号注册即可领取。</p>");
            }
            case "/ijoouWechat/index.html": {
                Map<String, String> acts = new HashMap<>();
                for (Seed.Act a : d.welfare) acts.put(String.valueOf(a.actId), a.actName + " · " + a.giftName);
                return html("福利兑换", "<h1>福利兑换</h1><p id='info'></p><form method='post' action='/ijoouWechat/redeem'>"
                        + "<input type='hidden' name='userId' id='userId'><input type='hidden' name='actUserId' id='actUserId'>"
                        + "<button type='submit'>确认兑换</button></form>" + HASH + "<script>var acts=" + StubServer.GSON.toJson(acts) + ";"
                        + "document.getElementById('info').textContent=(acts[p.actId]||'福利活动')+'：兑换 '+(p.checkedActNumber||0)+' 件礼品';"
                        + "document.getElementById('userId').value=p.userId||'';document.getElementById('actUserId').value=p.actUserId||'';</script>");
            }
            case "/ijoouWechat/redeem": {
                int n = b.redeem(r.p("userId"), r.p("actUserId"));
                return html("福利兑换", n > 0 ? "<h1>已提交兑换申请</h1><p>共 " + n + " 件礼品，审核通过后将尽快发货。</p>"
                        : "<h1>没有可兑换的礼品</h1><p>所选礼品已兑换或不存在。</p>");
            }
            case "/healthApp/index.html":
                return html("每日一灸", "<h1>每日一灸</h1><p id='info'></p>" + HASH
                        + "<script>document.getElementById('info').textContent='灸友 '+(p.userId||'')+'，今天 '+new Date().toLocaleDateString()+' 记得艾灸哦。';</script>");
            case "/app/index.html":
                return html("每日签到", "<h1>每日签到</h1><p id='info'></p>" + HASH
                        + "<script>document.getElementById('info').textContent='灸友 '+(p.userId||'')+' 今日已签到：'+new Date().toLocaleDateString();</script>");
            default:
                return null;
        }
    }

    /** Reads the parameters that follow '#…?' into the object p. */
    private static final String HASH = "<script>var p={},h=location.hash,q=h.indexOf('?')<0?'':h.substring(h.indexOf('?')+1);"
            + "q.split('&').forEach(function(kv){var i=kv.indexOf('=');if(i>0)p[kv.substring(0,i)]=decodeURIComponent(kv.substring(i+1));});</script>";

    /** Tells the app the collect state, or that the page's login has expired, or offers a login. */
    private static String loginState(Backend b, Backend.User u, StubServer.Req r, String type, int id) {
        if (u != null) {
            return "<script>ij('collectionValue',{collectionValue:'" + (b.isCollected(u, type, String.valueOf(id)) ? "1" : "0") + "'});</script>";
        }
        // A button, not an automatic call: the app reloads this same URL after a login check.
        if (!r.p("token").isEmpty()) return "<p class='meta'><button onclick=\"ij('loginValue',{loginValue:'1004'})\">登录已过期，请重新登录</button></p>";
        return "<p class='meta'><button onclick=\"ij('toLogin',{})\">登录后收藏</button></p>";
    }

    static String text(String s) {
        return "<p>" + esc(s == null ? "" : s).replace("\n", "<br>") + "</p>";
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:0;padding:12px;color:#333;line-height:1.6}"
                + "h1{font-size:20px}h2{font-size:16px;color:#09C1CE}img{max-width:100%}.meta{color:#999;font-size:13px}"
                + ".tag{background:#E6F9FA;color:#09C1CE;padding:0 6px;border-radius:4px}.avatar{width:32px;height:32px;border-radius:16px;vertical-align:middle}"
                + ".card{border-bottom:1px solid #eee;padding:8px 0}button{background:#09C1CE;color:#fff;border:0;border-radius:4px;padding:6px 14px}"
                + "</style>" + BRIDGE + "</head><body>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** A small solid-colour PNG whose colour follows the name. */
    static byte[] png(String name) throws IOException {
        int w = 160, h = 100, c = name.hashCode();
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            int shade = y < h * 2 / 3 ? 0 : 40;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (100 + (c & 0x7f) - shade);
                raw[i++] = (byte) (100 + ((c >> 8) & 0x7f) - shade);
                raw[i++] = (byte) (100 + ((c >> 16) & 0x7f) - shade);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(z)) {
            out.write(raw);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
