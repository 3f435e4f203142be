package com.lorlemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.AppTestCase;
import com.lorlemex.R;
import com.lorlemex.dao.AdviceDao;
import com.lorlemex.dto.AdviceDTO;
import com.lorlemex.host.RobolectricHost;
import com.lorlemex.service.WebService;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintSharedPreferences;
import com.lorlemex.util.RealViewSwitcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The advice list and the advice detail screen, on the stand-in server's advice 801-803. */
public class AdviceTest extends AppTestCase {

    private ActivityController<MintAdviceListActivity> list;

    @Before
    public void openList() {
        // Sign-in comes first so that the list shows the advice stored by the download.
        signIn();
        Intent intent = new Intent().setClassName("com.lorlemex", MintConstants.ACTIVITY_ADVICE_LIST);
        list = Robolectric.buildActivity(MintAdviceListActivity.class, intent).setup();
    }

    /** Taps the list row and opens the screen the tap starts. */
    private ActivityController<MintAdviceDetailActivity> tap(int position) {
        ListView lv = list.get().getListView();
        // Clicks an existing child view, so only rows that are already laid out can be tapped; the
        // position and the id are both the row index.
        lv.performItemClick(lv.getChildAt(position), position, position);
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        // Pausing and stopping the list mirrors leaving it for the started screen before the
        // detail activity is built.
        list.pause().stop();
        return Robolectric.buildActivity(MintAdviceDetailActivity.class, next).setup();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String card(MintAdviceDetailActivity detail) {
        RealViewSwitcher switcher = detail.findViewById(R.id.adviceFlipper);
        // The headline of the page the switcher currently shows.
        return text(switcher.getCurrentScreen(), R.id.adviceHeadline);
    }

    /** Ids of the advice in the next download, which the app stores as it does on a refresh. */
    private List<Long> serverAdvice(boolean viewedOnly) {
        // AdviceDao then reads what this download stored, so the result reflects the server's
        // state at this moment.
        WebService.getUserData(app, MintSharedPreferences.getUserId(app), "refresh");
        List<Long> ids = new ArrayList<Long>();
        for (AdviceDTO advice : AdviceDao.getAdvice(app)) {
            // With viewedOnly false every id is kept; with true only advice marked viewed is kept.
            if (advice.isViewed() || !viewedOnly) {
                ids.add(advice.getUserAdviceId());
            }
        }
        return ids;
    }

    /** Drags a finger across most of the switcher, then draws frames until its scroll settles. */
    private static void swipe(MintAdviceDetailActivity detail, int direction) {
        RealViewSwitcher switcher = detail.findViewById(R.id.adviceFlipper);
        // Starts at the middle and moves 80% of the width in five equal steps; with a width of 480
        // each step is 76.8 px, ending 384 px away.
        float from = switcher.getWidth() / 2f;
        float step = direction * switcher.getWidth() * 0.8f / 5;
        long t = SystemClock.uptimeMillis();
        // The drag covers more than half the width, so rounding alone picks the neighbouring page
        // whatever velocity the tracker reports.
        switcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
        for (int i = 1; i <= 5; i++) {
            switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + i * step, 10, 0));
        }
        switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, from + 5 * step, 10, 0));
        View decor = detail.getWindow().getDecorView();
        // Drawing the decor view calls computeScroll, and idleFor advances the clock that the
        // Scroller reads; 60 frames of 16 ms cover 960 ms, more than the longest 600 ms snap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
    }

    @Test
    public void listShowsUnviewedFirstAndTapOpensThatItem() {
        ListView lv = list.get().getListView();
        assertEquals(3, lv.getAdapter().getCount());
        // getView builds a fresh row for position 0 rather than reading a laid-out child.
        View first = lv.getAdapter().getView(0, null, lv);
        assertEquals("Earn more on your savings", text(first, R.id.adviceHeading));
        assertEquals("Your savings could earn more interest at another bank.", text(first, R.id.adviceDetails));
        assertEquals("Stop paying checking fees", text(lv.getAdapter().getView(2, null, lv), R.id.adviceHeading));

        MintAdviceDetailActivity detail = tap(1).get();
        // Tapping row 1 opens the second of three cards, so the card index follows the list
        // position.
        assertEquals("2 of 3", text(detail.getWindow().getDecorView(), R.id.numbersText));
        assertEquals("A card with better rewards", card(detail));
    }

    @Test
    public void swipeAndButtonsMoveBetweenCardsAndMarkThemViewed() {
        MintAdviceDetailActivity detail = tap(0).get();
        View screen = detail.getWindow().getDecorView();
        assertEquals("1 of 3", text(screen, R.id.numbersText));
        assertFalse(screen.findViewById(R.id.advicePreviousButton).isEnabled());

        // Direction -1 moves the finger left, which scrolls forward to the next card.
        swipe(detail, -1);
        assertEquals("2 of 3", text(screen, R.id.numbersText));
        assertEquals("A card with better rewards", card(detail));
        // Viewing is reported to the server asynchronously, so the test polls fresh downloads
        // until 802 shows as viewed.
        assertTrue("the swiped-to advice is viewed on the server",
                RobolectricHost.await(() -> serverAdvice(true).contains(802L), 10000));

        // The button's move is checked right after the click, with no frames drawn in between.
        screen.findViewById(R.id.adviceForwardButton).performClick();
        assertEquals("3 of 3", text(screen, R.id.numbersText));
        assertEquals("Stop paying checking fees", card(detail));
        assertFalse(screen.findViewById(R.id.adviceForwardButton).isEnabled());

        // The button goes back to card 2, then a rightward swipe (direction 1) returns to card 1.
        screen.findViewById(R.id.advicePreviousButton).performClick();
        swipe(detail, 1);
        assertEquals("1 of 3", text(screen, R.id.numbersText));
        assertEquals("Earn more on your savings", card(detail));
    }

    @Test
    public void deletedAdviceStaysDeletedAndTheLastDeleteClosesTheScreen() {
        // A second list is opened with an observer on its adapter and then destroyed, to check
        // that a delete in the detail screen does not notify a list that is gone.
        ActivityController<MintAdviceListActivity> closed = Robolectric.buildActivity(MintAdviceListActivity.class, list.getIntent()).setup();
        boolean[] told = {false};
        ((BaseAdapter) closed.get().getListAdapter()).registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        closed.pause().stop().destroy();
        // tap uses the first list, which stays alive though stopped.
        ActivityController<MintAdviceDetailActivity> detail = tap(1);
        detail.get().findViewById(R.id.adviceDeleteButton).performClick();
        assertFalse("a closed list is told of no change", told[0]);
        // Deleting card 2 of 3 shows the previous card, and the count drops to two.
        assertEquals("1 of 2", text(detail.get().getWindow().getDecorView(), R.id.numbersText));
        assertEquals("Earn more on your savings", card(detail.get()));
        // The dismissal reaches the server asynchronously, so the test polls until 802 is gone
        // from the download.
        assertTrue("dismissed on the server", RobolectricHost.await(() -> !serverAdvice(false).contains(802L), 10000));

        // Back to the list and in again: the card count and the list follow the deletion.
        detail.pause().stop().destroy();
        // restart, start and resume bring the stopped list back, which then has to reflect the
        // deletion.
        list.restart().start().resume();
        assertEquals(2, list.get().getListView().getAdapter().getCount());
        // Row 1 is now the advice that used to be third.
        detail = tap(1);
        RealViewSwitcher switcher = detail.get().findViewById(R.id.adviceFlipper);
        assertEquals(2, switcher.getChildCount());
        assertEquals("Stop paying checking fees", card(detail.get()));

        // With two cards left, the first delete keeps the screen open and the second delete, of
        // the last card, finishes the activity.
        detail.get().findViewById(R.id.adviceDeleteButton).performClick();
        assertFalse(detail.get().isFinishing());
        detail.get().findViewById(R.id.adviceDeleteButton).performClick();
        assertTrue(detail.get().isFinishing());
    }

    @Test
    public void callToActionOpensTheOfferLink() {
        MintAdviceDetailActivity detail = tap(0).get();
        RealViewSwitcher switcher = detail.findViewById(R.id.adviceFlipper);
        assertEquals("See the offer", text(switcher.getCurrentScreen(), R.id.adviceButtonTitle));
        switcher.getCurrentScreen().findViewById(R.id.adviceButton).performClick();
        // The call-to-action starts an ACTION_VIEW intent with the offer's URL as its data.
        Intent offer = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, offer.getAction());
        assertEquals("https://www.example.com/offers/6001", offer.getDataString());
    }
}
