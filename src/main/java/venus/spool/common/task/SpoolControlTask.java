package venus.spool.common.task;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.schedule.Task;

/**
 * Base of the spool tasks: execute_ListLoad loads a schedule's targets and hands each to addSpool,
 * which writes it to the current spool file under the setting spool.dir.
 */
public abstract class SpoolControlTask extends Task {
	private static final Logger log = LoggerFactory.getLogger(SpoolControlTask.class);

	protected final short TASK_TYPE;
	protected final long CHECK_INTERVAL;

	protected String POST_ID = null;
	protected String CHANNEL_TYPE = null;
	protected String FATIGUE_USE_YN = eMsSystem.getProperty("fatigue.yn", "N");
	/** Targets a spool file takes, as execute_ListLoad counts them, before the next is opened. */
	protected int SPOOL_LIMIT = Integer.parseInt(eMsSystem.getProperty("spool.limit"));
	/** Whether a spooled target keeps its NULL columns, as "". */
	protected boolean APPEND_TOTAL_SPOOL = false;

	protected int addSpoolCount = 0;
	protected int SPOOL_ATTACH_COUNT = 0;
	protected boolean LIST_APPEND_FLAG = false;
	protected String lastSpoolMemberId = null;

	private Path SPOOL_DIR = null;
	private int SPOOL_FILE_SEQ = 0;
	private BufferedWriter SPOOL_WRITER = null;

	public SpoolControlTask(short type, long interval) {
		TASK_TYPE = type;
		CHECK_INTERVAL = interval;
	}

	@Override
	public void setTaskProperty(Properties prop) {
		TASK_PROPERTY = prop;
		POST_ID = prop.getProperty("POST_ID");
		CHANNEL_TYPE = prop.getProperty("CHANNEL_TYPE");
		setTaskID("Spool_" + POST_ID);
	}

	@Override
	public void execute_initiate() throws Exception {
		addSpoolCount = 0;
		SPOOL_ATTACH_COUNT = 0;
		SPOOL_FILE_SEQ = 0;
		LIST_APPEND_FLAG = false;
		SPOOL_DIR = Files.createDirectories(Paths.get(eMsSystem.getProperty("spool.dir")));
	}

	@Override
	public void execute() throws Exception {
		String spoolFileName = openNextSpooler();
		try {
			execute_ListLoad(TASK_PROPERTY);
		} finally {
			SPOOL_WRITER.close();
		}
		log.info("spool end [postId:{}, addSpoolCount:{}, first file:{}]", POST_ID, addSpoolCount, spoolFileName);
	}

	/**
	 * Ends the current spool file and opens the next, POST_ID_n.spool, with n past the files that
	 * earlier runs left.
	 *
	 * @return the name of the file opened
	 */
	protected String openNextSpooler() throws IOException {
		if (SPOOL_WRITER != null) {
			SPOOL_WRITER.close();
		}
		Path spoolFile;
		do {
			spoolFile = SPOOL_DIR.resolve(POST_ID + "_" + (++SPOOL_FILE_SEQ) + ".spool");
		} while (Files.exists(spoolFile));
		SPOOL_WRITER = Files.newBufferedWriter(spoolFile);
		return spoolFile.toString();
	}

	/**
	 * Writes one target as a line of its KEY=VALUE pairs, keys sorted, tab-separated.
	 */
	protected void addSpool(Properties target) throws IOException {
		StringJoiner line = new StringJoiner("\t");
		for (String key : new TreeSet<>(target.stringPropertyNames())) {
			line.add(key + "=" + target.getProperty(key));
		}
		SPOOL_WRITER.write(line.toString());
		SPOOL_WRITER.newLine();
	}

	protected abstract void execute_ListLoad(Properties TARGET_PROPERTIES) throws Exception;
}
