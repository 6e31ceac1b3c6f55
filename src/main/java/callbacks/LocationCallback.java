package callbacks;

import model.LocationInfo;

/**
 * Told each location fix, or why there is none.
 */
public interface LocationCallback {
    void onLocation(LocationInfo location);

    void onError(String message);
}
