// Stands in for a phone (the device): it runs the app under Robolectric, the app's host here.
// It starts the launcher activity that the manifest names (Robolectric first sets up the
// Application class that the manifest names), keeps the main looper running while background
// loaders work, starts the activities and services that the app asks for, and takes commands
// one a line on standard input. Each run is one phone with its own app data, so two runs are two
// phones. System properties (such as -Doptia.server.url=...) reach the app as given. A SurfaceView
// that shows is told that its surface is made (one without a canvas; not a GLSurfaceView's, which
// would need EGL), and an app that moves its task to the front comes to the front.
// Options, as system properties:
//   -Dphone.number=<digits>       the phone's own number (line 1)
//   -Dphone.deny=<permission>,... permissions that the phone's owner refused; the rest are granted
//   -Dphone.data=<dir>            the app's data (shared_prefs, databases, files) is copied in from
//                                 the folder at start and back to it at quit
// Commands:
//   screen              the top activity's and its dialogs' texts, fields, buttons (enabled or
//                       not) and list rows by view id name; windows over other apps, options
//                       menu items, notifications and the toasts shown since the last screen
//   tap <id> [x y]      a finger's tap on the view with that id name (button1..3 are a dialog's
//                       buttons), at its middle or at x y inside it
//   type <id> <text>    puts the text into the field
//   row <n>             picks row n (from 0) of the list that shows on top
//   menu <item-id>      picks an options menu item
//   back                the back key
//   contact <number>[,<number>...] <name>
//                       adds a person with those numbers to the phone's address book
//   wait <ms>           lets the phone run that long before the next command
//   shot <file.png>     a picture of what shows
//   start               the launcher icon: brings the app back to the front or starts it again
//   quit                ends the app and the run (so does the end of standard input)
package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.QueuedWork;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.android.internal.view.menu.MenuBuilder;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Tasks.class)
public class Phone {
	static final String HELP = "commands: screen | tap <id> [x y] | type <id> <text> | row <n> | menu <item-id>"
			+ " | back | contact <number>[,<number>...] <name> | wait <ms> | shot <file.png> | start | quit";

	/** Runs the phone: JUnit hands the one method below to Robolectric, which reads stdin. */
	public static void main(String[] args) {
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("java.awt.headless", "true");
		org.junit.runner.Result result = new JUnitCore().run(Phone.class);
		for (Failure f : result.getFailures())
			System.out.println("the phone stopped: " + f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** One activity on the phone's back stack, with who asked for it and for what result. */
	static class Entry {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Intent intent;
		int requestCode;
		Entry requester;
		int state; // CREATED, STOPPED, PAUSED or RESUMED
	}

	static final int CREATED = 0, STOPPED = 1, PAUSED = 2, RESUMED = 3;

	/** The phone's task switcher: the app's call to move its task to the front is kept for the phone. */
	@Implements(ActivityManager.class)
	public static class Tasks extends ShadowActivityManager {
		static volatile boolean toFront;

		@Implementation
		protected void moveTaskToFront(int taskId, int flags, Bundle options) {
			// The task id, flags and options are ignored: any such call brings the app's one task
			// to the front at the next step, where a device moves only the task with that id.
			toFront = true;
		}
	}

	private Application app;
	private final List<Entry> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<String, Integer> startIds = new HashMap<>();
	/** The binder that each service's bind proxy hands on, until the service is destroyed. */
	private final Map<String, IBinder[]> binders = new HashMap<>();
	private final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
	private boolean background;
	private ShadowActivity anyActivity;
	private int toastsSeen;
	private long realLast = System.nanoTime();
	private final Map<SurfaceView, Rect> surfaces = new HashMap<>();
	private AddressBook addressBook;
	/** -Dphone.data: where the app's data is kept between runs, or null. */
	private final File dataFolder = System.getProperty("phone.data") == null ? null
			: new File(System.getProperty("phone.data"));

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Frames come with the clock, so an endless animation does not hold the looper.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		// The app is installed and its person allowed what its manifest asks for.
		String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		// Every permission the manifest asks for is granted before the app starts, while a device
		// grants dangerous permissions only once the person accepts the app's request at run time.
		if (asked != null)
			shadowOf(app).grantPermissions(asked);
		String denied = System.getProperty("phone.deny");
		if (denied != null)
			shadowOf(app).denyPermissions(denied.split(","));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setLine1Number(System.getProperty("phone.number"));
		addressBook = Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		if (dataFolder != null)
			copyData(dataFolder, app.getDataDir());
		registerServiceBinders();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
				for (String line; (line = in.readLine()) != null; )
					input.put(line);
			} catch (Exception e) {
				// stdin closed
			}
			input.add("quit");
		}, "phone-stdin");
		reader.setDaemon(true);
		reader.start();
		startApp();
		settle(300);
		long busyUntil = 0;
		while (true) {
			step();
			if (System.currentTimeMillis() < busyUntil) {
				Thread.sleep(10);
				continue;
			}
			String line = input.poll(10, TimeUnit.MILLISECONDS);
			if (line == null || line.trim().isEmpty() || line.trim().startsWith("#"))
				continue;
			line = line.trim();
			System.out.println("> " + line);
			String[] w = line.split("\\s+", 3);
			try {
				switch (w[0]) {
				case "quit":
					quit();
					return;
				case "wait":
					busyUntil = System.currentTimeMillis() + Long.parseLong(w[1]);
					break;
				case "screen":
					screen();
					break;
				case "tap":
					tap(w);
					break;
				case "type":
					type(w[1], w.length > 2 ? w[2] : "");
					break;
				case "row":
					row(Integer.parseInt(w[1]));
					break;
				case "menu":
					menu(w[1]);
					break;
				case "back":
					back();
					break;
				case "contact":
					addressBook.add(w[2], w[1].split(","));
					break;
				case "shot":
					shot(new File(w[1]));
					break;
				case "start":
					startApp();
					break;
				default:
					System.out.println(HELP);
				}
			} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
				System.out.println(HELP);
			}
			settle(300);
			System.out.flush();
		}
	}

	// ---- time, activities and services --------------------------------------------------

	/** Runs the main looper for the real time that passed, then does what the app asked for. */
	private void step() {
		long now = System.nanoTime();
		long ms = (now - realLast) / 1000000;
		realLast += ms * 1000000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		startActivities();
		finishActivities();
		runServices();
		shadowOf(Looper.getMainLooper()).idle();
		tellSurfaces();
	}

	/**
	 * Robolectric makes no surface for a SurfaceView, so the phone tells the callbacks of each
	 * one that shows, once laid out, that its surface is created and changed, with the view's
	 * size (again when the size changes), and that it is destroyed once the view no longer shows.
	 */
	private void tellSurfaces() {
		Map<SurfaceView, Rect> shown = new HashMap<>();
		for (View root : windows())
			findSurfaces(root, shown);
		for (Map.Entry<SurfaceView, Rect> s : new ArrayList<>(surfaces.entrySet()))
			if (!shown.containsKey(s.getKey())) {
				surfaces.remove(s.getKey());
				for (SurfaceHolder.Callback c : new ArrayList<>(callbacks(s.getKey())))
					c.surfaceDestroyed(holder(s.getValue()));
			}
		for (Map.Entry<SurfaceView, Rect> s : shown.entrySet()) {
			Rect size = s.getValue(), told = surfaces.put(s.getKey(), size);
			if (size.equals(told))
				continue;
			SurfaceHolder holder = holder(size);
			int format = shadowOf(s.getKey()).getFakeSurfaceHolder().getRequestedFormat();
			for (SurfaceHolder.Callback c : new ArrayList<>(callbacks(s.getKey()))) {
				if (told == null)
					c.surfaceCreated(holder);
				c.surfaceChanged(holder, format == 0 ? PixelFormat.RGB_565 : format, size.width(), size.height());
			}
		}
	}

	private static void findSurfaces(View v, Map<SurfaceView, Rect> found) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		// A GLSurfaceView's surface would start EGL, which Robolectric lacks.
		if (v instanceof SurfaceView && !(v instanceof GLSurfaceView) && v.getWidth() > 0 && v.getHeight() > 0)
			found.put((SurfaceView) v, new Rect(0, 0, v.getWidth(), v.getHeight()));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				findSurfaces(((ViewGroup) v).getChildAt(i), found);
	}

	private static Set<SurfaceHolder.Callback> callbacks(SurfaceView v) {
		return shadowOf(v).getFakeSurfaceHolder().getCallbacks();
	}

	/** A surface of that size; like Robolectric's, it gives no canvas to draw on. */
	private static SurfaceHolder holder(Rect size) {
		return new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Rect getSurfaceFrame() {
				return new Rect(size);
			}
		};
	}

	private void settle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
			Thread.sleep(10);
		}
	}

	private Entry top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** The launcher's icon: brings the app's task back, or starts the launcher activity. */
	private void startApp() {
		if (!stack.isEmpty()) {
			toFront();
			return;
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch == null)
			throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
		launch(launch, -1);
	}

	private void toFront() {
		if (!background)
			return;
		background = false;
		resume(top());
	}

	private static void resume(Entry e) {
		if (e == null || e.state == RESUMED)
			return;
		if (e.state == STOPPED)
			e.controller.restart();
		e.controller.resume().topActivityResumed(true);
		e.state = RESUMED;
	}

	/** Pauses and stops an activity as far as it got; stopped ones are kept to come back. */
	private static void stop(Entry e) {
		if (e.state == RESUMED)
			e.controller.pause();
		// The state is saved into a Bundle that is then dropped, and a stopped activity is never
		// destroyed to free memory, so the app is never recreated from saved state as it can be on
		// a device.
		if (e.state >= PAUSED && !e.activity.isFinishing())
			e.controller.saveInstanceState(new Bundle());
		if (e.state >= PAUSED)
			e.controller.stop();
		e.state = Math.min(e.state, STOPPED);
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent, int requestCode) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			if (ri != null)
				cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		// Activities of other apps, and intents that resolve to none, are only printed; a device
		// would open the other app, or throw ActivityNotFoundException in the app when nothing
		// resolves.
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			System.out.println("(the phone would open another app for " + intent + ")");
			return;
		}
		Entry prev = top();
		// Launch modes and intent flags are not read: only a start of the top activity's own class
		// while the app is in the background goes to onNewIntent, and every other start pushes a
		// new instance, where a device would follow singleTop, FLAG_ACTIVITY_CLEAR_TOP and the
		// like.
		if (background && prev != null && prev.activity.getComponentName().equals(cn)) {
			toFront();
			prev.controller.newIntent(intent);
			return;
		}
		toFront();
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(cn.getClassName(), true, Phone.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (prev != null && prev.state == RESUMED) {
			prev.controller.pause();
			prev.state = PAUSED;
		}
		Entry e = new Entry();
		e.intent = intent;
		e.requestCode = requestCode;
		e.requester = prev;
		stack.add(e);
		e.controller = Robolectric.buildActivity(cls, intent);
		e.activity = e.controller.get();
		anyActivity = shadowOf(e.activity);
		shadowOf(e.activity).setIsTaskRoot(prev == null);
		// As setup(), but an activity that finishes in onCreate goes no further.
		e.controller.create();
		if (e.activity.isFinishing())
			return;
		e.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		e.state = RESUMED;
		if (prev != null)
			stop(prev);
	}

	/** Starts the activities that the app started, in the order it started them. */
	private void startActivities() {
		if (anyActivity == null)
			return;
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		for (ShadowActivity.IntentForResult r; (r = anyActivity.getNextStartedActivityForResult()) != null; ) {
			shadowOf(app).getNextStartedActivity();
			started.add(0, r);
		}
		for (ShadowActivity.IntentForResult r : started)
			launch(r.intent, r.requestCode);
	}

	/** Takes finished activities off the stack, hands results back, and resumes the one below. */
	private void finishActivities() {
		if (Tasks.toFront) {
			Tasks.toFront = false;
			toFront();
		}
		Entry top = top();
		if (top != null && !background && shadowOf(top.activity).isTaskMovedToBack()) {
			ReflectionHelpers.setField(ShadowActivity.class, shadowOf(top.activity), "isTaskMovedToBack", false);
			stop(top);
			background = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			if (!e.activity.isFinishing())
				continue;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			if (e.state == RESUMED) {
				e.controller.pause();
				e.state = PAUSED;
			}
			if (e.requestCode >= 0 && e.requester != null && stack.contains(e.requester)) {
				ShadowActivity s = shadowOf(e.activity);
				shadowOf(e.requester.activity).receiveResult(e.intent, s.getResultCode(), s.getResultIntent());
			}
			if (wasTop && !background)
				resume(top());
			stop(e);
			e.controller.destroy();
		}
	}

	/** Runs the services that the app started or stopped; started services keep one instance. */
	private void runServices() {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			ServiceController<? extends Service> c = service(i);
			if (c == null)
				continue;
			int id = startIds.merge(i.getComponent().getClassName(), 1, Integer::sum);
			c.withIntent(i).startCommand(0, id);
		}
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; )
			stopService(i.getComponent() == null ? null : i.getComponent().getClassName());
		for (Map.Entry<String, ServiceController<? extends Service>> s : new ArrayList<>(services.entrySet())) {
			org.robolectric.shadows.ShadowService ss = shadowOf(s.getValue().get());
			Integer last = startIds.get(s.getKey());
			if (ss.isStoppedBySelf() || (last != null && (ss.getStopSelfId() == last || ss.getStopSelfResultId() == last)))
				stopService(s.getKey());
		}
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> service(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			System.out.println("(the phone would start another app's service for " + intent + ")");
			return null;
		}
		ServiceController<? extends Service> c = services.get(cn.getClassName());
		if (c == null) {
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName(), true,
						Phone.class.getClassLoader());
				c = Robolectric.buildService(cls, intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(cn.getClassName(), c);
		}
		return c;
	}

	private void stopService(String name) {
		ServiceController<? extends Service> c = name == null ? null : services.remove(name);
		if (c != null) {
			startIds.remove(name);
			// The service is destroyed even while a client is still bound to it; a device keeps a
			// bound service alive until its last client unbinds.
			c.destroy();
			// A later bind reaches a new instance of the service, as on a phone.
			binders.get(name)[0] = null;
		}
	}

	/**
	 * Robolectric hands a bound connection the binder that was set for its intent before the
	 * bind: each service of the manifest gets one that creates the service on first use.
	 */
	private void registerServiceBinders() throws PackageManager.NameNotFoundException {
		ServiceInfo[] infos = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_SERVICES).services;
		for (ServiceInfo info : infos == null ? new ServiceInfo[0] : infos) {
			Intent intent = new Intent().setClassName(app.getPackageName(), info.name);
			IBinder[] real = new IBinder[1];
			binders.put(info.name, real);
			// The connection receives this proxy, which implements only IBinder, so an app that
			// casts it to its service's own Binder subclass gets a ClassCastException, where a
			// device in the same process hands over the very object onBind returned.
			IBinder binder = (IBinder) Proxy.newProxyInstance(Phone.class.getClassLoader(),
					new Class<?>[] { IBinder.class }, (proxy, m, args) -> {
						if (m.getDeclaringClass() == Object.class)
							return m.invoke(real, args);
						// The service is created and onBind is called only at the first call
						// through the binder, not when the app binds, and onBind gets an intent
						// holding just the class name instead of the one the app bound with.
						if (real[0] == null) {
							ServiceController<? extends Service> c = service(intent);
							real[0] = c.get().onBind(intent);
						}
						try {
							return m.invoke(real[0], args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					});
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
		}
	}

	private void quit() throws IOException {
		for (int i = stack.size() - 1; i >= 0; i--) {
			stop(stack.get(i));
			stack.get(i).controller.destroy();
		}
		stack.clear();
		for (String name : new ArrayList<>(services.keySet()))
			stopService(name);
		if (dataFolder != null) {
			QueuedWork.waitToFinish();
			copyData(app.getDataDir(), dataFolder);
		}
		System.out.println("(phone off)");
	}

	/** Copies the app's data from one data folder to another, in place of what the other held. */
	private static void copyData(File from, File to) throws IOException {
		Files.createDirectories(to.toPath());
		// Only these three folders are carried between runs; other folders under the app's data
		// folder, such as no_backup, are not kept as a phone would keep them.
		for (String part : new String[] { "shared_prefs", "databases", "files" }) {
			Path source = from.toPath().resolve(part), target = to.toPath().resolve(part);
			if (Files.isDirectory(target))
				try (Stream<Path> old = Files.walk(target)) {
					old.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
				}
			if (!Files.isDirectory(source))
				continue;
			try (Stream<Path> files = Files.walk(source)) {
				for (Path f : (Iterable<Path>) files::iterator)
					Files.copy(f, target.resolve(source.relativize(f).toString()));
			}
		}
	}

	// ---- what shows -------------------------------------------------------------------

	/** The windows that show, bottom first: the top activity's, its dialogs, and overlays. */
	private List<View> windows() {
		List<View> shown = new ArrayList<>();
		Entry top = top();
		if (top != null && !background)
			shown.add(top.activity.getWindow().getDecorView());
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			Activity owner = ownerOf(root);
			if (root.getVisibility() == View.VISIBLE && !shown.contains(root)
					&& (owner == null || (!background && top != null && owner == top.activity)))
				shown.add(root);
		}
		return shown;
	}

	/** The activity whose window or dialog this is, or null for a window of a service. */
	private Activity ownerOf(View root) {
		for (Entry e : stack)
			if (e.activity.getWindow().peekDecorView() == root)
				return e.activity;
		return activityOf(root.getContext());
	}

	private static Activity activityOf(Context c) {
		while (c instanceof ContextWrapper) {
			if (c instanceof Activity)
				return (Activity) c;
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	private void screen() {
		Entry top = top();
		StringBuilder out = new StringBuilder();
		if (top == null || background)
			out.append("home screen (the app is not in front)\n");
		for (View root : windows()) {
			if (top != null && root == top.activity.getWindow().getDecorView())
				out.append("== activity ").append(top.activity.getClass().getSimpleName()).append('\n');
			else if (ownerOf(root) != null)
				out.append("== dialog\n");
			else
				out.append("== window over other apps: ").append(root.getClass().getSimpleName()).append('\n');
			dump(root, out);
		}
		if (top != null && !background) {
			for (MenuItem item : menuItems(top.activity))
				if (item.isVisible())
					out.append("menu ").append(idName(item.getItemId())).append(" \"").append(item.getTitle())
							.append("\" ").append(item.isEnabled() ? "enabled" : "disabled").append('\n');
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			out.append("notification \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append("\" \"")
					.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append("\"\n");
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++)
			out.append("toast \"").append(ReflectionHelpers.<CharSequence>getField(shadowOf(toasts.get(toastsSeen)), "text"))
					.append("\"\n");
		System.out.print(out);
	}

	private void dump(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = idName(v.getId());
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			Adapter a = list.getAdapter();
			int n = a == null ? 0 : a.getCount();
			out.append(id).append(" list, ").append(n).append(" rows\n");
			for (int i = 0; i < n; i++) {
				StringBuilder row = new StringBuilder();
				texts(rowView(list, i), row);
				out.append("  row ").append(i).append(':').append(row).append('\n');
			}
			return;
		}
		String state = v.isEnabled() ? " enabled" : " disabled";
		if (v instanceof EditText) {
			TextView t = (TextView) v;
			out.append(id).append(" field \"").append(t.getText()).append('"');
			if (t.getText().length() == 0 && t.getHint() != null)
				out.append(" hint \"").append(t.getHint()).append('"');
			out.append(state).append('\n');
		} else if (v instanceof CompoundButton) {
			CompoundButton b = (CompoundButton) v;
			out.append(id).append(b.isChecked() ? " [x] \"" : " [ ] \"").append(b.getText()).append('"').append(state)
					.append('\n');
		} else if (v instanceof TextView) {
			TextView t = (TextView) v;
			if (v.isClickable())
				out.append(id).append(" button \"").append(t.getText()).append('"').append(state).append('\n');
			else if (t.getText().length() > 0)
				out.append(id).append(" \"").append(t.getText()).append("\"\n");
		} else if (v instanceof ProgressBar) {
			ProgressBar p = (ProgressBar) v;
			out.append(id).append(p.isIndeterminate() ? " progress (busy)" : " progress " + p.getProgress() + "/" + p.getMax())
					.append(v.isClickable() || !v.isEnabled() ? state : "").append('\n');
		} else if (v instanceof ImageView || (v.isClickable() && v.getId() != View.NO_ID)) {
			Drawable d = v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground();
			out.append(id).append(v.isClickable() ? " button " : " image ").append(drawableName(d))
					.append(v.getContentDescription() != null ? " \"" + v.getContentDescription() + "\"" : "")
					.append(v.isClickable() ? state : "").append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				dump(g.getChildAt(i), out);
		}
	}

	/** A list row's texts and images on one line. */
	private void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(' ').append(idName(v.getId())).append(" \"").append(((TextView) v).getText()).append('"');
		else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
			out.append(' ').append(idName(v.getId())).append(' ').append(drawableName(((ImageView) v).getDrawable()));
		if (v instanceof CompoundButton)
			out.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	private static View rowView(AdapterView<?> list, int position) {
		View shown = list.getChildAt(position - list.getFirstVisiblePosition());
		return shown != null && position >= list.getFirstVisiblePosition() ? shown
				: list.getAdapter().getView(position, null, list);
	}

	private String drawableName(Drawable d) {
		if (d == null)
			return "(none)";
		if (d instanceof ColorDrawable)
			return String.format("#%08x", ((ColorDrawable) d).getColor());
		try {
			int res = shadowOf(d).getCreatedFromResId();
			if (res != 0 && res != -1)
				return "@drawable/" + app.getResources().getResourceEntryName(res);
		} catch (RuntimeException e) {
			// not made from a resource
		}
		return d.getClass().getSimpleName();
	}

	private String idName(int id) {
		if (id == View.NO_ID || id == 0)
			return "-";
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return "#" + Integer.toHexString(id);
		}
	}

	private static List<MenuItem> menuItems(Activity a) {
		MenuBuilder menu = new MenuBuilder(a);
		List<MenuItem> items = new ArrayList<>();
		// The menu is built anew on every screen and menu command, so onCreatePanelMenu runs each
		// time and onPreparePanel gets a null view; a device creates the options menu once, until
		// invalidated, and only prepares it again before showing it.
		if (a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
				&& a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu))
			for (int i = 0; i < menu.size(); i++)
				items.add(menu.getItem(i));
		return items;
	}

	// ---- what a person does -----------------------------------------------------------

	/** The windows a finger reaches, top first: overlays, and the top activity's top window. */
	private List<View> touchable() {
		List<View> all = windows(), reach = new ArrayList<>();
		boolean focused = false;
		for (int i = all.size() - 1; i >= 0; i--) {
			boolean overlay = ownerOf(all.get(i)) == null;
			if (overlay || !focused)
				reach.add(all.get(i));
			focused |= !overlay;
		}
		return reach;
	}

	/** The view with that id name that a finger reaches. */
	private View find(String name) {
		if (name.startsWith("android:"))
			name = name.substring("android:".length());
		for (View root : touchable()) {
			View v = find(root, name);
			if (v != null)
				return v;
		}
		for (View root : windows())
			if (find(root, name) != null) {
				System.out.println(name + " is behind a dialog");
				return null;
			}
		System.out.println("no view shows with id " + name);
		return null;
	}

	private View find(View v, String name) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v.getId() != View.NO_ID && name.equals(idName(v.getId())))
			return v;
		if (v instanceof ViewGroup && !(v instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), name);
				if (f != null)
					return f;
			}
		return null;
	}

	/** A finger's touch down and up on the view, at its middle or at x y inside it, sent through its window. */
	private void tap(String[] w) {
		View v = find(w[1]);
		if (v == null)
			return;
		if (!v.isEnabled())
			System.out.println("(" + w[1] + " is disabled)");
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		if (w.length > 2) {
			String[] xy = w[2].trim().split("\\s+");
			x = Float.parseFloat(xy[0]);
			y = Float.parseFloat(xy[1]);
		}
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0);
		// Down and up are dispatched back to back with no looper run between, though the up's time
		// is 50 ms later, so anything a view posts on the down has not run when the up arrives,
		// unlike with a real finger.
		v.getRootView().dispatchTouchEvent(down);
		v.getRootView().dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	private void type(String id, String text) {
		View v = find(id);
		if (!(v instanceof TextView)) {
			if (v != null)
				System.out.println(id + " is no text field");
			return;
		}
		// The text replaces the field's content through setText, with no key events or input
		// method, so key listeners see nothing while text watchers still fire.
		v.requestFocus();
		((TextView) v).setText(text);
		if (v instanceof EditText)
			((EditText) v).setSelection(text.length());
	}

	/** Picks row n of the top window's list. */
	private void row(int n) {
		for (View root : touchable()) {
			AbsListView list = findList(root);
			if (list == null)
				continue;
			if (list.getAdapter() == null || n < 0 || n >= list.getAdapter().getCount()) {
				System.out.println("the list has no row " + n);
				return;
			}
			// The row is clicked through performItemClick, with no touch, so even a row scrolled
			// out of sight can be picked, which a finger on a device could not reach without
			// scrolling.
			list.performItemClick(rowView(list, n), n, list.getAdapter().getItemId(n));
			return;
		}
		System.out.println("no list shows");
	}

	private static AbsListView findList(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof AbsListView)
			return (AbsListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AbsListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	private void menu(String name) {
		Entry top = top();
		if (top == null || background) {
			System.out.println("no activity in front");
			return;
		}
		for (MenuItem item : menuItems(top.activity)) {
			if (!name.equals(idName(item.getItemId())) || !item.isVisible())
				continue;
			if (!item.isEnabled())
				System.out.println("(" + name + " is disabled)");
			else
				top.activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			return;
		}
		System.out.println("no menu item " + name);
	}

	/** The back key, to the top dialog or else the top activity. */
	private void back() {
		Entry top = top();
		if (top == null || background) {
			System.out.println("(home screen: back does nothing)");
			return;
		}
		View focused = top.activity.getWindow().getDecorView();
		for (View root : windows())
			if (ownerOf(root) == top.activity)
				focused = root;
		long t = SystemClock.uptimeMillis();
		focused.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		focused.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
	}

	// ---- screenshot -------------------------------------------------------------------

	/**
	 * Draws the showing windows into one picture. Robolectric's default (legacy) graphics keep
	 * no pixels, so then each view is sketched instead: its background colour, its frame and
	 * its text.
	 */
	private void shot(File file) throws Exception {
		List<View> roots = windows();
		if (roots.isEmpty()) {
			System.out.println("nothing shows");
			return;
		}
		// The picture has the display's full size but holds only the app's windows; no status or
		// navigation bar is drawn as in a device's screenshot.
		int w = app.getResources().getDisplayMetrics().widthPixels;
		int h = app.getResources().getDisplayMetrics().heightPixels;
		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
			sketch(roots, file, w, h);
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int[] at = new int[2];
		for (View root : roots) {
			place(root, w, h, at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			root.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}

	/** Where a window sits on the screen, from its gravity and offsets; dialogs default to the middle. */
	private void place(View root, int w, int h, int[] at) {
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
		int gravity = lp.gravity != 0 ? lp.gravity : ownerOf(root) != null ? Gravity.CENTER : Gravity.TOP | Gravity.LEFT;
		Rect r = new Rect();
		Gravity.apply(gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, w, h), lp.x, lp.y, r);
		at[0] = r.left;
		at[1] = r.top;
	}

	private void sketch(List<View> roots, File file, int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(java.awt.Color.BLACK);
		g.fillRect(0, 0, w, h);
		int[] at = new int[2];
		for (View root : roots) {
			place(root, w, h, at);
			// Each dialog over the first window dims everything below to half black, whatever its
			// window's dim flag and amount say, which a device would follow.
			if (root != roots.get(0) && ownerOf(root) != null) {
				g.setColor(new java.awt.Color(0, 0, 0, 128));
				g.fillRect(0, 0, w, h);
			}
			g.setColor(java.awt.Color.WHITE);
			g.fillRect(at[0], at[1], root.getWidth(), root.getHeight());
			sketch(root, g, at[0], at[1]);
		}
		g.dispose();
		ImageIO.write(img, "png", file);
		System.out.println("saved " + file + " (a sketch: Robolectric's legacy graphics draw no text or shapes)");
	}

	private void sketch(View v, Graphics2D g, int x, int y) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		x += v.getLeft() - (v.getParent() instanceof View ? ((View) v.getParent()).getScrollX() : 0);
		y += v.getTop() - (v.getParent() instanceof View ? ((View) v.getParent()).getScrollY() : 0);
		Drawable bg = v.getBackground();
		if (bg instanceof ColorDrawable) {
			g.setColor(new java.awt.Color(((ColorDrawable) bg).getColor(), true));
			g.fillRect(x, y, v.getWidth(), v.getHeight());
		}
		Drawable d = v instanceof ImageView ? ((ImageView) v).getDrawable() : null;
		if (d instanceof BitmapDrawable && v.getWidth() > 0 && v.getHeight() > 0) {
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			BufferedImage img = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_ARGB);
			int[] px = new int[b.getWidth() * b.getHeight()];
			b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
			img.setRGB(0, 0, b.getWidth(), b.getHeight(), px, 0, b.getWidth());
			g.drawImage(img, x + v.getPaddingLeft(), y + v.getPaddingTop(), v.getWidth() - v.getPaddingLeft() - v.getPaddingRight(),
					v.getHeight() - v.getPaddingTop() - v.getPaddingBottom(), null);
		}
		if (v.isClickable() || v instanceof EditText) {
			g.setColor(v.isEnabled() ? java.awt.Color.GRAY : java.awt.Color.LIGHT_GRAY);
			g.drawRect(x, y, v.getWidth() - 1, v.getHeight() - 1);
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null) {
				g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, (int) t.getTextSize())));
				int c = t.getText().length() > 0 ? t.getCurrentTextColor() : t.getCurrentHintTextColor();
				g.setColor(new java.awt.Color(v.isEnabled() ? c : (c & 0x00ffffff) | 0x80000000, true));
				g.drawString(s.toString(), x + t.getPaddingLeft(), y + t.getPaddingTop() + (int) t.getTextSize());
			}
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sketch(((ViewGroup) v).getChildAt(i), g, x, y);
	}
}
