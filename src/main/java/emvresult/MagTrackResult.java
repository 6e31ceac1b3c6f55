package emvresult;

import android.content.Intent;

/**
 * What was read from a magnetic stripe: the tracks, which of them were read, and the card data
 * taken from track 2.
 */
public class MagTrackResult extends ResultBase {
    public MagTrackResult(Intent intent) {
        super(intent);
    }

    public void setTrackFlags(boolean[] flags) {
        intent.putExtra("trackFlags", flags);
    }

    public void setTracks(String[] tracks) {
        intent.putExtra("tracks", tracks);
    }

    public void setTrack2(String track) {
        intent.putExtra("track2", track);
    }

    public void setTrack3(String track) {
        intent.putExtra("track3", track);
    }

    public void setCardNo(String cardNo) {
        intent.putExtra("cardNo", cardNo);
    }

    public void setMaskedCardNo(String cardNo) {
        intent.putExtra("maskedCardNo", cardNo);
    }

    public void setExpireDate(String date) {
        intent.putExtra("expireDate", date);
    }

    public void setServiceCode(String code) {
        intent.putExtra("serviceCode", code);
    }

    /** Masked card number, expiry and service code: what a transaction record may keep. */
    public String getMagData() {
        return intent.getStringExtra("maskedCardNo") + "|" + intent.getStringExtra("expireDate") + "|" + intent.getStringExtra("serviceCode");
    }
}
