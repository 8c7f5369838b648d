/*
 * Drives each static entry point of the crash bridge once, then reads back what Robolectric's
 * ShadowLog captured under the tags the stub reporters write to and compares the lines in call
 * order. The two crash entry points are expected to throw.
 */
package com.soldelin.enterprise.secretage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's calls of the crash bridge reach the crash reporter with their arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashlyticsNDKBridgeTest {

    /**
     * Turns each captured entry into "priority message", so the priority shows as its number: 4 is
     * Log.INFO, which the reporter's setters and log(String) use.
     */
    private static List<String> logged(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.type + " " + item.msg);
        }
        return lines;
    }

    @Test
    public void everyCallReachesTheReporter() {
        CrashlyticsNDKBridge.SetUserIdentifier("player-42");
        CrashlyticsNDKBridge.SetUserName("Ada");
        CrashlyticsNDKBridge.SetUserEmail("ada@example.org");
        CrashlyticsNDKBridge.Log("entered shop");
        // Priority 5 is Log.WARN. The expected "5 log Shop: slow answer" shows that the priority
        // is kept and that the tag is folded into the message under the reporter's own tag.
        CrashlyticsNDKBridge.LogWithTagAndPrio(5, "Shop", "slow answer");
        CrashlyticsNDKBridge.SetCustomKey("world", "world1");
        CrashlyticsNDKBridge.LogEvent("opened");
        CrashlyticsNDKBridge.LogEventWithAttribute("bought", "product", "gates_100");
        CrashlyticsNDKBridge.LogEventWithAttributes("rated", new String[] {"stars", "page"}, new String[] {"5", "shop"});
        // Keys and values of different counts drop the event.
        CrashlyticsNDKBridge.LogEventWithAttributes("dropped", new String[] {"stars"}, new String[] {});

        assertEquals(List.of("4 user identifier: player-42", "4 user name: Ada", "4 user email: ada@example.org",
                "4 log: entered shop", "5 log Shop: slow answer", "4 key world = world1"), logged("Crashlytics"));
        // An event with no attributes prints as "opened {}", and attributes print in the order
        // they were put, because events keep them in a LinkedHashMap.
        assertEquals(List.of("4 opened {}", "4 bought {product=gates_100}", "4 rated {stars=5, page=shop}"), logged("Answers"));

        assertThrows(RuntimeException.class, CrashlyticsNDKBridge::Crash);
        assertThrows(RuntimeException.class, CrashlyticsNDKBridge::ThrowException);
    }
}
