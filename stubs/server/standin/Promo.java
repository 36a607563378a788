package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the promotion and external contents files (Cfg.URL_APP_PR, walknavi/promotion/PrDef;
 * Cfg.URL_EXT_CONTENTS, walknavi/contents/ExtContentsRepository): app_pr.dat and index.json come
 * from stubs/server/app_pr and stubs/server/ext_contents (-Dstandin.data, default stubs/server);
 * the images they name (<key>/cover.png, cover_end.png, img/<item>_icon.png, _detail.png,
 * m_charge_footer_pr_icon.png, banners/<id>.png) are solid PNGs, each kind its own colour, and
 * only names the definition or index gives are served.
 */
final class Promo {
    private Promo() {}

    static Server.Reply handle(Server.Request q) throws Exception {
        Path dir = Paths.get(System.getProperty("standin.data", "stubs/server"));
        boolean pr = q.path.startsWith("/wnavi/app_pr/");
        String name = q.path.substring(pr ? 14 : 20);
        Path def = dir.resolve(pr ? "app_pr/app_pr.dat" : "ext_contents/index.json");
        if (name.equals("app_pr.dat") || name.equals("app_pr_debug.dat") || name.equals("index.json"))
            return new Server.Reply(200, (pr ? "text/plain" : "application/json") + "; charset=UTF-8", Files.readAllBytes(def));
        String text = new String(Files.readAllBytes(def), StandardCharsets.UTF_8);
        int rgb = -1, w = 96, h = 96;
        if (pr) {
            String key = text.replaceAll("(?s).*?(?:^|\n)DEF_PR\t([^\t\n]*).*", "$1").toLowerCase();
            if (name.equals(key + "/cover.png")) { rgb = 0x1E88E5; w = 360; h = 480; }
            else if (name.equals(key + "/cover_end.png")) { rgb = 0x9E9E9E; w = 360; h = 480; }
            else if (name.equals("img/m_charge_footer_pr_icon.png") && text.contains("\nC_ITEM\tFOOTER_PR\t")) rgb = 0xFB8C00;
            else if (name.startsWith("img/") && name.matches("img/[a-z_]+_(icon|detail)\\.png")) {
                String item = name.substring(4).replaceAll("_(icon|detail)\\.png$", "").toUpperCase();
                if (text.contains("\nITEM\t" + item + "\t")) {
                    boolean icon = name.endsWith("_icon.png");
                    rgb = icon ? 0x43A047 : 0xC8E6C9;
                    w = icon ? 96 : 360;
                    h = icon ? 96 : 240;
                }
            }
        } else if (name.startsWith("banners/") && name.endsWith(".png")
                && text.matches("(?s).*\"id\"\\s*:\\s*\"" + java.util.regex.Pattern.quote(name.substring(8, name.length() - 4)) + "\".*")) {
            rgb = 0x8E24AA;
            w = 640;
            h = 160;
        }
        if (rgb < 0) return new Server.Reply(404, "text/plain", new byte[0]);
        return new Server.Reply(200, "image/png", Spots.png(w, h, rgb));
    }
}
