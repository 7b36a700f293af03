/*
 * Drives a vertical PageEngine inside a plain Robolectric activity using recording pages. Each
 * test checks history, back navigation, cached views, preloading or page factories through the
 * order of callbacks the pages write into events. Page changes complete only when the main looper
 * runs, so a jump is followed by idle before anything is checked.
 */
package com.melvano.pageengine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageEngineTest {
    private PageEngine engine;
    /**
     * One log shared by all RecordingPages, in the order the engine calls them; tests compare it
     * whole.
     */
    private final List<String> events = new ArrayList<>();

    /** Records what the engine tells it; leaves with the context it is given. */
    private class RecordingPage extends Page {
        PageContext leaveWith = HISTORY_NOHISTORY;
        /**
         * When true, onPreloadPage makes the engine hold the jump until endPreloading is called.
         */
        boolean preload;
        /**
         * Holds the context of the last enter, so tests can check its params and back flag.
         */
        PageContext entered;

        @Override
        public boolean onPreloadPage(PageContext context) {
            events.add(pageName + ".preload");
            return preload;
        }

        @Override
        public void onEnterPage(PageContext context) {
            entered = context;
            events.add(pageName + ".enter" + (context.isBack() ? " back" : ""));
        }

        @Override
        public void onRecyclePage(PageContext context) {
            events.add(pageName + ".recycle" + (context.isBack() ? " back" : ""));
        }

        @Override
        public void onPreparePage(PageContext context) {
            events.add(pageName + ".prepare");
        }

        @Override
        public void onShowPage() {
            events.add(pageName + ".show");
        }

        @Override
        public PageContext onLeavePage(String destPage) {
            events.add(pageName + ".leave to " + destPage);
            return leaveWith;
        }
    }

    /**
     * Every test gets a fresh activity whose content view is the engine.
     */
    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = new PageEngine(activity, PageEngine.VERTICAL);
        activity.setContentView(engine);
    }

    private RecordingPage add(String name) {
        RecordingPage page = new RecordingPage();
        assertTrue(engine.addPage(page, name));
        return page;
    }

    /**
     * Runs the main looper for 400 ms, enough for a page change and its transition to finish.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void jumpsKeepHistoryAndGoingBackRestoresTheContext() {
        RecordingPage a = add("A");
        add("B");
        // A second page under an existing name is refused.
        assertFalse(engine.addPage(new RecordingPage(), "A"));
        engine.jumpToPage("A", new PageContext());
        idle();
        a.leaveWith = new PageContext().addParam("x", "1");
        // The jump to A, made while the jump to B is still pending, is dropped. B ends up shown,
        // and events hold no "B.leave to A".
        engine.jumpToPage("B", new PageContext(), PageEngine.TRANS_ADVANCE, PageEngine.TRANS_BACK);
        engine.jumpToPage("A", new PageContext());
        idle();
        assertTrue(engine.inPage("B"));
        // An unknown page name is ignored; B and its one history entry stay as they were.
        engine.jumpToPage("nowhere", new PageContext());
        assertTrue(engine.inPage("B"));
        assertEquals(1, engine.historyCount());

        // Back enters A as a back entry, with the context A left with, and B is told its
        // destination is __BACK.
        engine.goBack();
        idle();
        assertTrue(engine.inPage("A"));
        assertEquals("1", a.entered.paramByName("x"));
        assertEquals(0, engine.historyCount());
        assertEquals(List.of("A.preload", "A.enter", "A.show", "B.preload", "A.leave to B", "B.enter", "B.show",
                "A.preload", "B.leave to __BACK", "A.enter back", "A.show"), events);
        // With the history empty, back does nothing.
        engine.goBack();
        assertTrue(engine.inPage("A"));
    }

    /**
     * A page that leaves with cachePage set keeps its view. On back it is recycled instead of
     * entered, then prepared and shown, and the very same view is displayed again.
     */
    @Test
    public void cachedPageComesBackWithItsView() {
        RecordingPage a = add("A");
        add("B");
        engine.jumpToPage("A", new PageContext());
        idle();
        ViewGroup view = a.pageView;
        a.leaveWith = new PageContext();
        a.leaveWith.cachePage = true;
        engine.jumpToPage("B", new PageContext());
        idle();
        events.clear();
        engine.goBack();
        // This jump is made while the back is still pending, so, as in the first test, it has no
        // effect.
        engine.jumpToPage("B", new PageContext());
        idle();
        assertTrue(engine.inPage("A"));
        assertSame(view, engine.getChildAt(engine.getDisplayedChild()));
        assertEquals(List.of("A.recycle back", "B.leave to __BACK", "A.prepare", "A.show"), events);
    }

    /**
     * A page whose preload returns true is not entered until endPreloading(true).
     * endPreloading(false) abandons the jump, and a deferred jump still hands its params to
     * onEnterPage.
     */
    @Test
    public void preloadingDefersOrCancelsTheJump() {
        add("A");
        RecordingPage slow = add("SLOW");
        slow.preload = true;
        engine.jumpToPage("A", new PageContext());
        idle();
        engine.jumpToPage("SLOW", new PageContext());
        idle();
        assertTrue(engine.inPage("A"));
        slow.endPreloading(false);
        assertTrue(engine.inPage("A"));

        engine.jumpToPage("SLOW", new PageContext().addParam("y", "2"));
        slow.endPreloading(true);
        idle();
        assertTrue(engine.inPage("SLOW"));
        assertEquals("2", slow.entered.paramByName("y"));
    }

    /**
     * A page that supplies a factory acts as a template: each jump to F builds a new page from the
     * factory, even a second jump to F passing true, and the new page is named after the
     * registration. injectHistoryItem adds an entry that back then follows.
     */
    @Test
    public void factoriesMakeAFreshPageAndInjectedHistoryLeadsBack() {
        RecordingPage a = add("A");
        final List<Page> made = new ArrayList<>();
        Page registered = new Page() {
            @Override
            public PageFactory getPageFactory() {
                return () -> {
                    Page page = new RecordingPage();
                    made.add(page);
                    return page;
                };
            }
        };
        engine.addPage(registered, "F");
        engine.jumpToPage("F", new PageContext());
        idle();
        engine.jumpToPage("F", new PageContext(), true);
        idle();
        assertEquals(2, made.size());
        assertNotSame(made.get(0), made.get(1));
        assertSame(made.get(1), engine.getCurPage());
        assertEquals("F", engine.getCurPage().pageName);

        engine.injectHistoryItem("A", new PageContext().addParam("z", "3"), PageEngine.TRANS_NONE);
        engine.goBack();
        idle();
        assertTrue(engine.inPage("A"));
        assertTrue(a.entered.isBack());
        assertEquals("3", a.entered.paramByName("z"));
        // A context built fresh is not a back context.
        assertFalse(new PageContext().isBack());
    }
}
