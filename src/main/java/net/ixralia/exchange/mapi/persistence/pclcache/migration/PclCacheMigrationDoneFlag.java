/*
 * Records, per user, whether the PCL cache migration is finished, as an empty "<uuid>.done" file
 * under ROOT mirrored in an in-memory set, plus a global all-done flag held only in memory. The
 * constructor creates ROOT and loads existing flag files through rebuild. isDone checks the set
 * first and then the file system, caching positive hits. markAsAllDone sets the global flag,
 * deletes the flag files and ROOT itself, and leaves the set empty.
 */
package net.ixralia.exchange.mapi.persistence.pclcache.migration;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PclCacheMigrationDoneFlag {

	private final static Logger logger = LoggerFactory.getLogger(PclCacheMigrationDoneFlag.class);
	public final static Path ROOT = Path.of("/var/spool/bm-mapi/pclcache-migration/");

	private static final String FLAG_FILE_SUFFIX = ".done";

	private final static PclCacheMigrationDoneFlag INSTANCE = new PclCacheMigrationDoneFlag();

	public static PclCacheMigrationDoneFlag get() {
		return INSTANCE;
	}

	/**
	 * In-memory cache of per-user flag files; safe for concurrent callers.
	 */
	private volatile Set<UUID> flags = ConcurrentHashMap.newKeySet();
	/**
	 * Held only in memory; each new instance starts with false.
	 */
	private volatile boolean alldone = false;

	public PclCacheMigrationDoneFlag() {
		try {
			if (!Files.exists(ROOT)) {
				Files.createDirectories(ROOT);
			}
		} catch (IOException e) {
			logger.error("Not able to read " + ROOT.toString() + "folder", e);
		}
		rebuild();
	}

	public void markAsDone(UUID user) {
		Path path = getFlagPath(user);
		// Only a missing file is created and cached here; an existing file leaves the set as it
		// is, and isDone adds the user on its next lookup.
		if (!Files.exists(path)) {
			/* does not exists */
			try {
				Files.createFile(path);
				flags.add(user);
			} catch (IOException e) {
				logger.error("Not able to create lock file", e);
			}
		}
	}

	public void markAsAllDone() {
		alldone = true;
		/* Remove the flag files and their folder */
		clean();
		// Runs after clean, so ROOT no longer exists and rebuild resets the set to empty.
		rebuild();
	}

	private void clean() {
		// Entries are deleted one by one because Files.delete on ROOT fails for a non-empty
		// directory; a failure on one file is logged and the remaining files are still tried.
		try (Stream<Path> files = Files.list(ROOT)) {
			files.forEach(f -> {
				try {
					Files.delete(f);
				} catch (IOException e) {
					logger.error("Not able to clean lock file " + f.toString(), e);
				}
			});
			Files.delete(ROOT);
		} catch (IOException e) {
			logger.error("Not able to clean lock files", e);
		}
	}

	public boolean isDone(UUID user) {
		boolean isDone = flags.contains(user);
		if (!isDone) {
			// Negative answers are not cached, so a flag file created after startup is still seen
			// on the next call.
			isDone = Files.exists(getFlagPath(user));
			if (isDone) {
				flags.add(user);
			}
		}
		return isDone;
	}

	public boolean isAllDone() {
		return alldone;
	}

	@VisibleForTesting
	public void unflagAsAllDone() {
		alldone = false;
	}

	@VisibleForTesting
	public void unflagIsDone(UUID user) {
		Path path = getFlagPath(user);
		flags.remove(user);
		if (Files.exists(path)) {
			try {
				Files.delete(path);
			} catch (IOException e) {
				logger.error("Not able to create lock file", e);
			}
		}
	}

	@VisibleForTesting
	public void rebuild() {
		if (Files.exists(ROOT)) {
			try (Stream<Path> files = Files.list(ROOT)) {
				// Replaces the whole set in one assignment; names not ending in .done are skipped,
				// and the suffix is stripped before the rest is parsed as the user uid.
				flags = files //
						.map(path -> path.getFileName().toString()) //
						.filter(s -> s.endsWith(FLAG_FILE_SUFFIX)) //
						.map(s -> UUID.fromString(s.replace(FLAG_FILE_SUFFIX, ""))) //
						.collect(Collectors.toCollection(ConcurrentHashMap::newKeySet));
			} catch (IOException e) {
				logger.error("Not able to rebuild flags ", e);
			}
		} else {
			flags = ConcurrentHashMap.newKeySet();
		}
	}

	private Path getFlagPath(UUID user) {
		return ROOT.resolve(user.toString() + FLAG_FILE_SUFFIX);
	}

}
