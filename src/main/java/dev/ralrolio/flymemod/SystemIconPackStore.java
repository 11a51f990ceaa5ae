/*
 * Keeps an on-disk cache of the selected icon pack's icons, rendered to PNG files, and answers
 * icon lookups and file opens from the snapshot that is currently published. Preference changes
 * and select() call rebuild(), which takes a new ticket from the generation holder and queues
 * build() on a single worker thread. build() resolves every installed package against the pack's
 * appfilter, renders the matched drawables into a fresh directory, and publishes a Snapshot only
 * if its ticket is still current. lookup() and open() read that snapshot while holding the
 * generation holder's lock, and consumers learn of changes through notifyChange on URI.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;

/**
 * Builds a cache of the selected icon pack's drawables on a worker thread so
 * lookups only read the currently published snapshot.
 */
final class SystemIconPackStore {
	/**
	 * Authority notified whenever the cache changes; open() expects paths of the form
	 * generation-id/file-name under it.
	 */
	static final Uri URI = Uri.parse("content://dev.ralrolio.flymemod.icons");

	/**
	 * Process-wide singleton, created lazily by get() under the class lock.
	 */
	private static SystemIconPackStore instance;

	private final Context context;
	private final SharedPreferences settings;
	private final SharedPreferences selection;
	/**
	 * One thread, so builds run one at a time in submission order, and a newer ticket can cut an
	 * older build short.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Holds the current ticket and snapshot; lookup() and open() also lock on it, so each reads
	 * one consistent snapshot.
	 */
	private final SystemIconPackIndex.Generation<Snapshot> generations =
			new SystemIconPackIndex.Generation<>();
	/**
	 * Only the enable toggle triggers a rebuild; the chosen pack lives in the separate selection
	 * store and goes through select().
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener changes = (preferences, key) -> {
		if ("system_application_icon_pack".equals(key)) rebuild();
	};

	/**
	 * Keeps the application context, because the instance lives as long as the process does.
	 */
	static synchronized SystemIconPackStore get(Context context) {
		if (instance == null) instance = new SystemIconPackStore(context.getApplicationContext());
		return instance;
	}

	private SystemIconPackStore(Context context) {
		this.context = context;
		settings = ModuleSettings.preferences(context);
		// Device-protected storage stays readable before the first unlock.
		selection = context.createDeviceProtectedStorageContext()
				.getSharedPreferences("system_icon_pack_selection", Context.MODE_PRIVATE);
		// Keep a strong in-process reference; SharedPreferences holds listeners weakly.
		settings.registerOnSharedPreferenceChangeListener(changes);
		rebuild();
	}

	/**
	 * Accepts the literal SYSTEM_ICONS or a dotted name with at least two segments, such as
	 * com.example.pack. A single word such as pack is rejected.
	 */
	synchronized void select(String value) {
		if (value == null
				|| (!value.equals("SYSTEM_ICONS") && !value.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+"))) {
			throw new IllegalArgumentException("Invalid icon pack");
		}
		// Choosing the pack that is already stored returns early, with no rebuild and no
		// notification.
		if (value.equals(selection.getString("pack", ""))) return;
		selection.edit().putString("pack", value).commit();
		rebuild();
	}

	/**
	 * Invalidates first, so a running build sees its ticket go stale at its next check and stops.
	 * Notifies when enabled, or when a snapshot existed before, so clients re-query. With the
	 * feature off, or no pack chosen, nothing is queued.
	 */
	void rebuild() {
		final var hadSnapshot = generations.get() != null;
		final var ticket = generations.invalidate();
		final var enabled = settings.getBoolean("system_application_icon_pack", false);
		if (enabled || hadSnapshot) context.getContentResolver().notifyChange(URI, null);
		if (!enabled) return;

		final var selected = selection.getString("pack", "");
		if (selected.isEmpty()) return;
		worker.execute(() -> build(ticket, selected));
	}

	private void build(long ticket, String selected) {
		File generation = null;
		try {
			// A later rebuild may already have replaced this ticket while the task waited in the
			// queue.
			if (generations.ticket() != ticket) return;
			final var packageManager = context.getPackageManager();
			final var index = new SystemIconPackIndex();
			Resources iconPack = null;
			// With SYSTEM_ICONS, or a pack that is not installed, iconPack stays null and the
			// index stays empty.
			if (!selected.equals("SYSTEM_ICONS")) {
				try {
					iconPack = packageManager.getResourcesForApplication(
							packageManager.getApplicationInfo(selected, 0));
					parse(iconPack, selected, index);
				} catch (PackageManager.NameNotFoundException ignore) {}
			}

			// Launcher activities grouped by package, each list in query order.
			final var components = new LinkedHashMap<String, List<String>>();
			for (final var activity : packageManager.queryIntentActivities(
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
				final var info = activity.activityInfo;
				if (info == null) continue;
				final var component = SystemIconPackIndex.component(info.packageName + "/" + info.name);
				components.computeIfAbsent(info.packageName, ignored -> new ArrayList<>()).add(component);
			}

			final var resolved = new LinkedHashMap<String, SystemIconPackIndex.App>();
			final var drawables = new LinkedHashSet<String>();
			for (final var installed : packageManager.getInstalledApplications(
					PackageManager.MATCH_DISABLED_COMPONENTS)) {
				// Stale ticket: no directory exists yet, so the build can simply return.
				if (generations.ticket() != ticket) return;
				final var ordered = new ArrayList<>(components.getOrDefault(
						installed.packageName, Collections.emptyList()));
				final var launch = packageManager.getLaunchIntentForPackage(installed.packageName);
				// Moves the launch component first without changing the order of the other entrances.
				final var launchComponent = launch == null || launch.getComponent() == null
						? null : SystemIconPackIndex.component(launch.getComponent().flattenToString());
				// The launch activity moves to the front, for example [A, B, C] with launch B
				// becomes [B, A, C]. If the launch activity is not in the list, the order stays as
				// it is.
				if (launchComponent != null && ordered.remove(launchComponent)) {
					ordered.add(0, launchComponent);
				}
				final var app = index.resolve(installed.packageName, ordered);
				resolved.put(installed.packageName, app);
				// The LinkedHashSet removes duplicates and keeps first-seen order, so icons shared
				// by several apps are rendered only once.
				if (!app.defaultIcon().isEmpty()) drawables.add(app.defaultIcon());
				for (final var icon : app.entrances().values()) {
					if (!icon.isEmpty()) drawables.add(icon);
				}
			}

			// The random id names the generation directory and is the first path segment clients
			// use.
			final var id = UUID.randomUUID().toString();
			final var root = new File(context.getCacheDir(), "system-icon-pack");
			if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create icon cache");
			generation = new File(root, id);
			if (!generation.mkdir()) throw new IOException("Cannot create icon generation");

			// Twice the screen density, with 160 as the floor. At 480 dpi: density 960, iconSize
			// round(960*48/160) = 288. At 120 dpi: 320 and 96.
			final var density = Math.max(160, context.getResources().getDisplayMetrics().densityDpi) * 2;
			final var iconSize = Math.max(48, Math.round(density * 48 / 160f));
			final var output = new LinkedHashMap<String, String>();
			for (final var drawable : drawables) {
				// The ticket went stale during rendering, so the partial directory is removed
				// before returning.
				if (generations.ticket() != ticket) {
					delete(generation);
					return;
				}
				// Same drawable-then-mipmap lookup as parse(), so names accepted there resolve
				// here.
				int resourceId = iconPack.getIdentifier(drawable, "drawable", selected);
				if (resourceId == 0) resourceId = iconPack.getIdentifier(drawable, "mipmap", selected);
				if (resourceId == 0) continue;
				try {
					final Drawable loaded = iconPack.getDrawableForDensity(resourceId, density, null);
					final Bitmap bitmap;
					try (var scope = IconContourDrawScope.enter()) {
						bitmap = ColorOsIconPackCatalog.render(loaded, iconSize);
					}
					// Named by the number of files already saved (0.png, 1.png, …), so skipped
					// icons leave no gaps.
					final String file = output.size() + ".png";
					boolean saved;
					try (var stream = new FileOutputStream(new File(generation, file))) {
						saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					} finally {
						// Recycled in finally, so the bitmap is freed even when compress or the
						// stream throws.
						bitmap.recycle();
					}
					if (!saved) throw new IOException("Icon compression failed");
					output.put(drawable, file);
				} catch (RuntimeException error) {
					// A single broken icon is skipped so the others are still cached.
					Log.w("FlymeMod", "Cannot cache declared icon " + selected + ":" + drawable, error);
				}
			}

			final var snapshot = new Snapshot(id, generation,
					Collections.unmodifiableMap(resolved), Collections.unmodifiableMap(output), density);
			// A false result means another rebuild took over; its output is the one that counts,
			// so this directory is deleted.
			if (!generations.publish(ticket, snapshot)) {
				delete(generation);
				return;
			}
			// Notified only after publishing, so clients that re-query get the new generation id.
			context.getContentResolver().notifyChange(URI, null);
			// Removes every other generation directory, including ones left by earlier runs.
			for (final var old : Objects.requireNonNullElse(root.listFiles(), new File[0])) {
				if (!old.equals(generation)) delete(old);
			}
		} catch (Exception error) {
			if (generation != null) delete(generation);
			Log.e("FlymeMod", "Cannot build system application icon pack cache", error);
		}
	}

	/**
	 * Looks for res/xml/appfilter in the pack first and falls back to assets/appfilter.xml.
	 */
	private static void parse(Resources resources, String pack, SystemIconPackIndex index) throws Exception {
		final var id = resources.getIdentifier("appfilter", "xml", pack);
		if (id != 0) {
			try (var parser = resources.getXml(id)) {
				parse(parser, resources, pack, index);
			}
			return;
		}
		try (var input = resources.getAssets().open("appfilter.xml")) {
			final var parser = Xml.newPullParser();
			parser.setInput(input, "UTF-8");
			parse(parser, resources, pack, index);
		} catch (FileNotFoundException absent) {
			// A pack without an appfilter leaves the index empty.
		}
	}

	/**
	 * Scans only <item> tags, case-insensitively. An item is indexed only when its drawable name,
	 * after resourceName() normalization, exists as a drawable or mipmap in the pack. The
	 * component attribute is passed as it is, possibly null.
	 */
	private static void parse(XmlPullParser parser, Resources resources, String pack,
			SystemIconPackIndex index) throws Exception {
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event =
				parser.next()) {
			if (event != XmlPullParser.START_TAG || !"item".equalsIgnoreCase(parser.getName())) {
				continue;
			}
			var drawable = parser.getAttributeValue(null, "drawable");
			if (drawable != null) drawable = ColorOsIconPackCatalog.resourceName(drawable);
			if (drawable == null) continue;
			int id = resources.getIdentifier(drawable, "drawable", pack);
			if (id == 0) id = resources.getIdentifier(drawable, "mipmap", pack);
			if (id == 0) continue;
			index.add(parser.getAttributeValue(null, "component"), drawable);
		}
	}

	/**
	 * Answers only callers in this process's Android user (uid / 100000, so uid 1010123 is user
	 * 10). A component's declared icon is tried before the app's fallback. "generation" is set
	 * even when no file matches, so callers can tell which snapshot answered.
	 */
	Bundle lookup(String lookupPackage, String component, int requesterUser) {
		final var result = new Bundle();
		if (!settings.getBoolean("system_application_icon_pack", false)
				|| requesterUser != android.os.Process.myUid() / 100000) return result;
		synchronized (generations) {
			final var snapshot = generations.get();
			if (snapshot == null) return result;
			final var app = snapshot.apps.get(lookupPackage);
			final var declared = app == null ? "" : app.forComponent(component);
			var file = snapshot.files.get(declared);
			if (file == null && app != null) file = snapshot.files.get(app.fallback());
			result.putString("generation", snapshot.id);
			if (file == null) return result;
			result.putString("file", snapshot.id + "/" + file);
			result.putInt("density", snapshot.density);
			return result;
		}
	}

	/**
	 * Expects exactly two path segments, the current snapshot id and one of its own file names,
	 * which keeps other paths under the cache out of reach.
	 */
	ParcelFileDescriptor open(Uri uri) throws FileNotFoundException {
		synchronized (generations) {
			final var snapshot = generations.get();
			final var segments = uri.getPathSegments();
			// The URI may name an earlier generation; only files of the current one are served.
			if (settings.getBoolean("system_application_icon_pack", false) && snapshot != null
					&& segments.size() == 2 && snapshot.id.equals(segments.get(0))
					&& snapshot.files.containsValue(segments.get(1))) {
				return ParcelFileDescriptor.open(new File(snapshot.directory, segments.get(1)),
						ParcelFileDescriptor.MODE_READ_ONLY);
			}
			throw new FileNotFoundException("Icon cache generation unavailable");
		}
	}

	/**
	 * Deletes depth-first. listFiles() returns null for plain files, so the empty array ends the
	 * recursion.
	 */
	private static void delete(File file) {
		for (final var child : Objects.requireNonNullElse(file.listFiles(), new File[0])) delete(child);
		file.delete();
	}

	/**
	 * One published cache generation: its id, its directory, the resolved apps, a map from
	 * drawable name to PNG file, and the density the icons were rendered at.
	 */
	private record Snapshot(String id, File directory, Map<String, SystemIconPackIndex.App> apps,
			Map<String, String> files, int density) {}
}
