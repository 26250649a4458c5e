package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The maps web service's stand-in, at the base address and with the paths, parameters and JSON keys
 * of the getTag2 settings in stubs/native/tags.properties (key: getTag 14): place search (the
 * places of places.txt whose name holds the text), location lookup (the nearest place) and
 * elevation (the nearest place's). Found places answer the status "OK"; none "ZERO_RESULTS", a
 * wrong key "REQUEST_DENIED".
 */
final class MapsService implements WebStandIn.Service {

    @Override
    public void handle(WebStandIn.Call call) throws IOException {
        String path = WebStandIn.TAGS.getProperty("tag2.0").replaceFirst("^http://[^/]*", "");
        String search = path + tag(1).replace("?", "");
        String height = path + tag(2).replace("?", "");
        if (!call.path.equals(search) && !call.path.equals(height)) {
            call.notFound();
            return;
        }
        List<String[]> found = new ArrayList<>();
        String text = call.field(tag(4).replace("=", ""));
        String near = call.field((call.path.equals(search) ? tag(5) : tag(6)).replace("=", ""));
        if (text != null) {
            for (String[] place : WebStandIn.table("places.txt")) {
                if (name(place).toLowerCase().contains(text.trim().toLowerCase())) found.add(place);
            }
        } else if (near != null) {
            String[] at = near.split(",");
            double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
            String[] nearest = null;
            double best = Double.MAX_VALUE;
            for (String[] place : WebStandIn.table("places.txt")) {
                double dLat = Double.parseDouble(place[0]) - lat;
                double dLng = (Double.parseDouble(place[1]) - lng) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLng * dLng < best) {
                    best = dLat * dLat + dLng * dLng;
                    nearest = place;
                }
            }
            if (nearest != null) found.add(nearest);
        }
        String state = !WebStandIn.TAGS.getProperty("tag.14").equals(call.field(tag(8).replace("=", ""))) ? "REQUEST_DENIED"
                : found.isEmpty() ? "ZERO_RESULTS" : "OK";
        StringBuilder json = new StringBuilder("{\"" + tag(9) + "\":\"" + state + "\",\"" + tag(10) + "\":[");
        for (int i = 0; state.equals("OK") && i < found.size(); i++) {
            String[] place = found.get(i);
            String name = name(place).replace("\"", "\\\"");
            json.append(i > 0 ? "," : "").append("{\"").append(tag(11)).append("\":\"").append(name)
                    .append("\",\"").append(tag(12)).append("\":[{\"").append(tag(11)).append("\":\"").append(name)
                    .append("\"}],\"").append(tag(13)).append("\":{\"").append(tag(14)).append("\":{\"")
                    .append(tag(15)).append("\":").append(place[0]).append(",\"").append(tag(16)).append("\":")
                    .append(place[1]).append("}},\"").append(tag(17)).append("\":").append(place[2]).append("}");
        }
        call.json(200, json.append("]}").toString());
    }

    private static String tag(int index) {
        return WebStandIn.TAGS.getProperty("tag2." + index);
    }

    private static String name(String[] place) {
        return String.join(" ", java.util.Arrays.copyOfRange(place, 3, place.length));
    }
}
