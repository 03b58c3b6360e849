/*
 * Checks the layout's dialogs and messages: alert and confirm, the toast, the loading dialog, the
 * splash and the intro view. The engine calls alert and confirm from its own thread, and they
 * block until the user answers. fromEngineThread finds a layout method by name through reflection
 * and runs it in a FutureTask on a separate thread. opened waits until a new dialog shows while
 * that task is still pending, and answer clicks a button and collects the result. The main looper
 * is idled throughout, because the dialogs are built and their clicks handled there.
 */
package com.talrifen.view;

import static com.talrifen.view.RunningApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsAndMessagesTest {

	private RunningApp app;

	@Before
	public void start() throws Exception {
		app = new RunningApp();
	}

	/** Calls a layout method as the engine does, from its own thread, which waits for the answer. */
	private FutureTask<Object> fromEngineThread(String name, Object... args) throws Exception {
		// Every argument is typed as String, so only layout methods whose parameters are all
		// Strings can be found. Any other method makes getDeclaredMethod throw
		// NoSuchMethodException.
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		final Method method = TalrifenLayout.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		final Object[] values = args;
		// The FutureTask wraps the reflective call, so an exception from the layout method comes
		// back out of get as an ExecutionException.
		FutureTask<Object> call = new FutureTask<Object>(() -> method.invoke(app.layout, values));
		new Thread(call, "engine").start();
		return call;
	}

	/** The dialog the call opened; the call is still waiting. */
	private static AlertDialog opened(FutureTask<Object> call, Dialog before) throws InterruptedException {
		// The engine thread hands the dialog to the main looper, so the loop sleeps 10 ms and
		// idles the looper, up to 200 times, until the latest dialog differs from the one passed
		// in. Callers pass the previous dialog so that an older latest dialog is not taken for the
		// new one.
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == before; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(before, dialog);
		assertTrue(dialog.isShowing());
		// The 50 ms pause gives a call that does not block time to finish, so the isDone check
		// shows the engine thread is really waiting.
		Thread.sleep(50);
		assertFalse(call.isDone());
		return dialog;
	}

	private static Object answer(FutureTask<Object> call, AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		idle(0);
		// The 2 s limit turns a call that never returns into a TimeoutException instead of a hung
		// test.
		return call.get(2, TimeUnit.SECONDS);
	}

	@Test
	public void alertAndConfirmAnswerTheWaitingEngine() throws Exception {
		FutureTask<Object> alert = fromEngineThread("alert", "Notice", "Saved.");
		AlertDialog dialog = opened(alert, ShadowDialog.getLatestDialog());
		assertEquals("Saved.", shadowOf(dialog).getMessage().toString());
		// alert yields no value, so the task's result is null once OK is clicked.
		assertNull(answer(alert, dialog, DialogInterface.BUTTON_POSITIVE));

		FutureTask<Object> confirm = fromEngineThread("confirm", "Delete", "Delete it?", "question");
		dialog = opened(confirm, dialog);
		// confirm returns true for the positive button and false for the negative one, here with
		// the "question" and "warning" kinds.
		assertEquals(true, answer(confirm, dialog, DialogInterface.BUTTON_POSITIVE));

		confirm = fromEngineThread("confirm", "Delete", "Delete it?", "warning");
		dialog = opened(confirm, dialog);
		assertEquals(false, answer(confirm, dialog, DialogInterface.BUTTON_NEGATIVE));
	}

	@Test
	public void messageToastAndLoadingDialog() {
		app.layout.showMessage("Sent");
		idle(0);
		assertEquals("Sent", ShadowToast.getTextOfLatestToast());

		// Dismissing the loading dialog and letting 1000 ms pass also leaves the layout one child
		// fewer than before it was shown.
		int withSplash = app.layout.getChildCount();
		app.layout.setLoadingMessage("Loading data");
		idle(0);
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals("Loading data", shadowOf(loading).getMessage().toString());
		app.layout.showLoadingDialog("Almost done");
		idle(0);
		// A second showLoadingDialog keeps the same open dialog and only changes its message.
		assertSame(loading, ShadowDialog.getLatestDialog());
		assertEquals("Almost done", shadowOf(loading).getMessage().toString());

		app.layout.dismissLoadingDialog();
		idle(1000);
		assertFalse(loading.isShowing());
		assertEquals(withSplash - 1, app.layout.getChildCount());
	}

	@Test
	public void splashAndIntroViewShowAndClose() {
		int withSplash = app.layout.getChildCount();
		app.layout.closeSplash();
		// The child count drops only after 1000 ms of looper time have passed. showSplash adds the
		// view back at once, without idling.
		idle(1000);
		assertEquals(withSplash - 1, app.layout.getChildCount());
		app.layout.showSplash();
		assertEquals(withSplash, app.layout.getChildCount());

		TalrifenIntroView intro = TalrifenIntroView.getInstance(app.activity);
		// show attaches the intro view to the layout with a drawable and FIT_XY scaling, and
		// destroy detaches it again.
		intro.show();
		assertSame(app.layout, intro.getParent());
		assertNotNull(intro.getDrawable());
		assertEquals(ImageView.ScaleType.FIT_XY, intro.getScaleType());
		intro.destroy();
		assertNull(intro.getParent());
	}
}
