package ak.im.firmware;

import java.util.List;

/**
 * Told when all firmware version requests have been answered; results holds one entry per
 * request, in request order (null where a request failed).
 */
public interface VersionRequestListener {
    void onRequestComplete(List<VersionResult> results);
}
