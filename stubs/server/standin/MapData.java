package standin;

import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Stand-in for the map server behind Cfg.URL_MAPDATA (libs/vmap SendThread, AsyncGet2):
 * <base>mapdata.def gives the map definition and <base>z/x/y.bin a tile. Both are read only by the
 * map library (here the stand-in vmapjni, which takes any non-empty bytes), so a tile is a short
 * header naming it followed by bytes drawn from a generator seeded with z, x and y.
 */
final class MapData {
    private MapData() {}

    static Server.Reply handle(Server.Request q) {
        String name = q.path.substring(q.path.indexOf("/svmap/") + 7);
        name = name.substring(name.indexOf('/') + 1); // past the version folder
        if (name.equals("mapdata.def"))
            return new Server.Reply(200, "application/octet-stream", "svmap\tv6\n".getBytes(StandardCharsets.US_ASCII));
        String[] zxy = name.replace(".bin", "").split("/");
        if (zxy.length != 3 || !name.endsWith(".bin")) return new Server.Reply(404, "text/plain", new byte[0]);
        int z = Integer.parseInt(zxy[0]), x = Integer.parseInt(zxy[1]), y = Integer.parseInt(zxy[2]);
        byte[] head = ("tile\t" + z + "/" + x + "/" + y + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] tile = new byte[head.length + 256];
        System.arraycopy(head, 0, tile, 0, head.length);
        byte[] body = new byte[256];
        new Random(((long) z << 48) ^ ((long) x << 24) ^ y).nextBytes(body);
        System.arraycopy(body, 0, tile, head.length, body.length);
        return new Server.Reply(200, "application/octet-stream", tile);
    }
}
