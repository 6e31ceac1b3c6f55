/*
 * Runs one chip-card transfer through the PBOC bridge and checks the exact order of listener
 * calls. Each step the test triggers is followed by idling the main looper so the posted listener
 * calls run before the next step. The recorded list must match the whole sequence from card
 * detection to a transaction result of 0.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pos.service.EmvCoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import callback.ResultListener;

@RunWith(RobolectricTestRunner.class)
public class PbocBridgeTest {

    @Test
    public void transferFindsTheChipCardAndRunsToTheOnlineResult() throws Exception {
        final List<String> steps = new ArrayList<>();
        // A dynamic proxy stands in for every listener method: each call is recorded by name, with
        // its first two arguments for onCardDetect and onGetCardConfirmData and the "result"
        // extra, -1 if absent, for onTransInfoReturn; it returns null.
        ResultListener listener = (ResultListener) Proxy.newProxyInstance(ResultListener.class.getClassLoader(),
                new Class<?>[]{ResultListener.class}, (proxy, method, args) -> {
                    String step = method.getName();
                    if (method.getName().equals("onCardDetect") || method.getName().equals("onGetCardConfirmData")) {
                        step += " " + args[0] + " " + args[1];
                    } else if (method.getName().equals("onTransInfoReturn")) {
                        step += " " + ((Intent) args[0]).getIntExtra("result", -1);
                    }
                    steps.add(step);
                    return null;
                });
        PbocBridge pboc = Devices.start().getPboc();

        // The amount is put as a long and reappears as 1200 in onGetCardConfirmData beside the
        // card number.
        pboc.startTransfer(1, new Intent().putExtra("amount", 1200L).putExtra("searchTimeout", 30), listener);
        shadowOf(Looper.getMainLooper()).idle();
        pboc.confirmCardInfo();
        shadowOf(Looper.getMainLooper()).idle();
        pboc.inputOnlineProcessResult(new Intent().putExtra("data", new byte[]{(byte) 0x8A, 0x02, 0x30, 0x30}));
        shadowOf(Looper.getMainLooper()).idle();
        pboc.stopTransfer();

        // The values 259 and null are compared as the bridge passes them; any added, missing or
        // reordered callback fails the test.
        assertEquals(Arrays.asList("onCardDetect 259 null", "onListenFinish",
                "onGetCardConfirmData " + EmvCoreHost.PAN + " 1200", "onRequestOnlineProcess", "onTransInfoReturn 0"), steps);
    }
}
