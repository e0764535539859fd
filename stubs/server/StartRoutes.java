/*
 * The start part's calls on the stand-in: the update check and the legacy web pages the app's
 * WebView opens (OnlyIdeas and the web app's /app page).
 */
package server;

import io.javalin.http.Context;
import org.json.JSONObject;

final class StartRoutes {

    /** The app's own build; a later one is offered only when the server is started with it. */
    static final long APP_BUILD = 108;

    /** The latest build: the server's echomind.latestBuild, or what a test posts to /stand-in/updates. */
    static volatile long latestBuild = Long.getLong("echomind.latestBuild", APP_BUILD);

    private StartRoutes() {
    }

    static void register(StandInServer s) {
        s.app.get("/api/app/updates", StartRoutes::updates);
        s.app.post("/stand-in/updates", ctx -> {
            latestBuild = StandInServer.body(ctx).optLong("build", APP_BUILD);
            StandInServer.ok(ctx, new JSONObject());
        });
        s.app.get("/miniprogram/onlyideas/", ctx -> page(ctx, "OnlyIdeas",
                "<p>Papers and ideas, read together.</p><p><a href=\"/miniprogram/onlyideas/legacy/\">Open the reader</a></p>"));
        s.app.get("/app", ctx -> page(ctx, "EchoMind",
                "<p>Tab: " + escape(String.valueOf(ctx.queryParam("tab"))) + "</p>"));
    }

    static void updates(Context ctx) throws Exception {
        long build = latestBuild;
        String channel = "store".equals(ctx.queryParam("channel")) ? "store" : "direct";
        StandInServer.ok(ctx, new JSONObject()
                .put("available", build > APP_BUILD)
                .put("build", build)
                .put("version", "1." + build)
                .put("url", "store".equals(channel)
                        ? "https://play.google.com/store/apps/details?id=art.lazying.echomind"
                        : "https://updates.app.example/echomind-" + build + ".apk"));
    }

    static void page(Context ctx, String title, String body) {
        ctx.contentType("text/html; charset=utf-8").result("<!doctype html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
