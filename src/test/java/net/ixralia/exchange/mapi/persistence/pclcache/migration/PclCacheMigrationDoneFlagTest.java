/*
 * Checks the done flags: a mailbox marked done is also seen by a flag set built afterwards even
 * once its file is deleted, an unmarked mailbox is not, and marking all done removes the mailbox's
 * flag file.
 */
package net.ixralia.exchange.mapi.persistence.pclcache.migration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PclCacheMigrationDoneFlagTest {

	@Test
	void doneFlagFilesAreReadBackUntilAllAreDone() throws Exception {
		PclCacheMigrationDoneFlag flags = PclCacheMigrationDoneFlag.get();
		UUID mailbox = UUID.randomUUID();
		// Each mailbox's flag is a file named by its id plus .done under ROOT.
		Path flagFile = PclCacheMigrationDoneFlag.ROOT.resolve(mailbox + ".done");
		try {
			flags.markAsDone(mailbox);
			assertTrue(flags.isDone(mailbox));
			PclCacheMigrationDoneFlag restarted = new PclCacheMigrationDoneFlag();
			Files.delete(flagFile);
			// read back by rebuild() when the flags were built, not from the file any more
			assertTrue(restarted.isDone(mailbox));
			assertFalse(restarted.isDone(UUID.randomUUID()));

			flags.markAsDone(mailbox);
			flags.markAsAllDone();
			assertTrue(flags.isAllDone());
			assertFalse(Files.exists(flagFile));
		} finally {
			flags.unflagIsDone(mailbox);
			flags.unflagAsAllDone();
			Files.createDirectories(PclCacheMigrationDoneFlag.ROOT);
		}
	}

}
