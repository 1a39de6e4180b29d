package platformserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The endpoints the screens read besides the event database:
 * <pre>
 * GET v1/multievent/catalog/    the multi-event catalog (multievent_catalog.json beside the event SQL):
 *     [{pid, name, original_code, thumb_image, parent, is_category}]
 * GET v1/media/banner/{n}.png   a banner picture: a plain 320x50 PNG of one colour per n
 * </pre>
 */
class ScreensRoutes implements PlatformServer.Routes {
    private static final Pattern BANNER = Pattern.compile("v1/media/banner/(\\d+)\\.png");
    private static final Color[] COLORS = {new Color(0x3366CC), new Color(0xCC6633), new Color(0x339966)};

    @Override
    public int handle(PlatformServer server, HttpExchange ex, String path, Map<String, String> p) throws Exception {
        Matcher m;
        if (path.matches("v1/multievent/catalog/?")) {
            File dir = server.dataset("azimov2015", "schedule").mSql.getAbsoluteFile().getParentFile();
            File catalog = new File(dir, "multievent_catalog.json");
            if (!catalog.isFile()) {
                return PlatformServer.error(ex, 404, 4040, "No catalog");
            }
            return PlatformServer.send(ex, 200, "application/json; charset=utf-8", Files.readAllBytes(catalog.toPath()));
        } else if ((m = BANNER.matcher(path)).matches()) {
            BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
            Color color = COLORS[PlatformServer.parseInt(m.group(1)) % COLORS.length];
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    image.setRGB(x, y, color.getRGB());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return PlatformServer.send(ex, 200, "image/png", out.toByteArray());
        }
        return 0;
    }
}
