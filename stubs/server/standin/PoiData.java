package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the POI data update server behind Cfg.URL_POIDATA (PoiDataUtils.updateData):
 * publishes the data files of the app's poidata.zip as a release dated today (Japan time).
 * <base>poifiles.def gives the definition (the bundled key and format byte, the release time as
 * a 4-byte little-endian number of seconds, then the version line and one "file\tversion" line per
 * file); <base><version>/<file> gives that file. Data directory: -Dstandin.poidata (default
 * src/main/res/raw).
 */
final class PoiData {
    private PoiData() {}

    static Server.Reply handle(Server.Request q) throws Exception {
        String dir = System.getProperty("standin.poidata", "src/main/res/raw");
        String name = q.path.substring(q.path.lastIndexOf('/') + 1);
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Tokyo"));
        String version = today.format(DateTimeFormatter.BASIC_ISO_DATE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder files = new StringBuilder();
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(Paths.get(dir, "poidata.zip")))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                if (e.getName().equals(name)) {
                    zin.transferTo(out);
                    return new Server.Reply(200, "application/octet-stream", out.toByteArray());
                }
                files.append(e.getName()).append('\t').append(version).append('\n');
            }
        }
        if (!name.equals("poifiles.def")) return new Server.Reply(404, "text/plain", new byte[0]);
        byte[] bundled = Files.readAllBytes(Paths.get(dir, "poifiles.def"));
        long time = today.atStartOfDay(ZoneId.of("Asia/Tokyo")).toEpochSecond();
        out.write(bundled, 0, 3);
        for (int i = 0; i < 4; i++) out.write((int) (time >> (8 * i)));
        out.write(("\n" + version + "\n" + files).getBytes(StandardCharsets.US_ASCII));
        return new Server.Reply(200, "application/octet-stream", out.toByteArray());
    }
}
