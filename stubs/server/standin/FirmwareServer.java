package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The firmware server's stand-in under /software/MODEL/: latest.json, the version list that the
 * app's firmware check reads ({"ap":{"en-ja":{version,url}},"nr":{version,url}}, from
 * firmware/list.txt), and the files it names (firmware/FILE). The files are this project's
 * placeholder package, not real firmware.
 */
final class FirmwareServer implements WebStandIn.Service {

    @Override
    public void handle(WebStandIn.Call call) throws IOException {
        String[] parts = call.path.split("/");
        if (parts.length != 4) {
            call.notFound();
            return;
        }
        String model = parts[2];
        String base = "http://" + call.header("Host") + "/software/" + model + "/";
        String ap = null;
        String nr = null;
        for (String[] row : WebStandIn.table("firmware/list.txt")) {
            if (!row[0].equals(model)) continue;
            if (parts[3].equals(row[3])) {
                call.reply(200, "application/zip", Files.readAllBytes(new File(WebStandIn.FILES, "firmware/" + row[3]).toPath()));
                return;
            }
            String entry = "{\"version\":\"" + row[2] + "\",\"url\":\"" + base + row[3] + "\"}";
            if (row[1].equals("ap")) ap = entry;
            else nr = entry;
        }
        if (!parts[3].equals("latest.json") || nr == null) {
            call.notFound();
            return;
        }
        call.json(200, "{" + (ap != null ? "\"ap\":{\"en-ja\":" + ap + "}," : "") + "\"nr\":" + nr + "}");
    }
}
