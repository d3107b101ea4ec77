// Stand-in for the app's backend: the seed content (stubs/server/data/seed.json) read with Gson.
package stubserver;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Seed {
    List<Banner> banners = new ArrayList<>();
    List<Meridian> meridians = new ArrayList<>();
    List<Cls> classifications = new ArrayList<>();
    int[] populars = {}, seasonHigh = {}, popularAcupoints = {}, highSymptoms = {};
    List<Article> articles = new ArrayList<>();
    List<String> hotSearch = new ArrayList<>();
    List<Act> welfare = new ArrayList<>();
    Version version;
    List<Msg> messages = new ArrayList<>();
    Map<String, String> pages = new LinkedHashMap<>();

    static class Banner { int id; String title, linkUrl; }
    static class Meridian { String name; List<Point> acupoints = new ArrayList<>(); }
    static class Point { int id; String name, pinyin, loc, eff; transient String meridian; }
    static class Cls { int id; String name; List<Symptom> symptoms = new ArrayList<>(); }
    static class Symptom { int id; String name, intro; int[] points = {}; int checkTimes; transient Cls cls; }
    static class Article { int id; String title, tags, date, body; }
    static class Act { int actId; String actName, giftName; int giftNum; List<String> codes = new ArrayList<>(); }
    static class Version { String versionCode, versionName, descr; }
    static class Msg { int id; String title, body, url; }

    final Map<Integer, Point> pointById = new LinkedHashMap<>();
    final Map<Integer, Symptom> symptomById = new LinkedHashMap<>();
    final Map<Integer, Article> articleById = new LinkedHashMap<>();

    static Seed load(File file) throws IOException {
        Seed s;
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            s = new Gson().fromJson(r, Seed.class);
        }
        for (Meridian m : s.meridians) {
            for (Point p : m.acupoints) {
                p.meridian = m.name;
                s.pointById.put(p.id, p);
            }
        }
        for (Cls c : s.classifications) {
            for (Symptom y : c.symptoms) {
                y.cls = c;
                s.symptomById.put(y.id, y);
            }
        }
        for (Article a : s.articles) s.articleById.put(a.id, a);
        return s;
    }

    /** Name of a catalogue item of type symptom, acupoint or information; null if there is none. */
    String name(String type, String id) {
        int n;
        try {
            n = Integer.parseInt(id.trim());
        } catch (Exception e) {
            return null;
        }
        if ("symptom".equals(type)) return symptomById.containsKey(n) ? symptomById.get(n).name : null;
        if ("acupoint".equals(type)) return pointById.containsKey(n) ? pointById.get(n).name : null;
        if ("information".equals(type)) return articleById.containsKey(n) ? articleById.get(n).title : null;
        return null;
    }
}
