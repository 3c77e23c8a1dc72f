/*
 * Builds spool files for one send job from a database target list, dropping members who fail a
 * marketing-consent check or are over a contact-fatigue limit. execute_initiate must run first,
 * because it takes the pooled connection and allocates the shared buffer and the three pending-ID
 * lists that execute_ListLoad, updateFatigueList and upsertFatigueList fill and flush.
 * release_Resource returns the connection. execute_ListLoad fills SQL templates from the target
 * properties and streams the result set. It routes each row to a filter list, or to fatigue
 * upserts and the spooler, optionally marking rows first through updateBatchSendList. Every
 * batched write falls back to row-by-row execution when the batch fails.
 */
package venus.spool.common.task;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.util.StringConvertUtil;

public abstract class AbstractDbSpoolTask extends SpoolControlTask {
	private static final Logger log = LoggerFactory.getLogger(AbstractDbSpoolTask.class);

	/**
	 * Number of buffered rows that triggers updateBatchSendList and spooling. Because the buffer
	 * is cleared after each flush, the flush fires when the 1000th row is added.
	 */
	protected final int COMMIT_INTEVER = 1000;
	/**
	 * Flush size for the fatigue filter and upsert buffers.
	 */
	protected final int UPDATE_ADDBATCH_CNT = 1000;
	/**
	 * Substituted for ${LIST_TABLE} in the marketing, fatigue and target-update queries.
	 * String.replace throws NullPointerException on a null replacement, so it must be set before
	 * those paths run.
	 */
	protected String LIST_TABLE = null;
	/**
	 * Pooled connection taken in execute_initiate and used by execute_ListLoad for its select and
	 * update statements. It is given back only in release_Resource.
	 */
	protected eMsConnection EMS_CONNECTION = null;
	/**
	 * Shared buffer for filled query text. It is nulled in release_Resource, so execute_ListLoad
	 * needs execute_initiate to have run again.
	 */
	protected StringBuffer TMP_STRING_BUFFER = null;

	/**
	 * Alternative target-list templates: the divide query is used when DIVIDE_SEND_USE_YN is Y and
	 * also receives SPOOL_LIMIT; the other is used otherwise.
	 */
	protected String SELECT_TARGET_LIST_QUERY = null;
	protected String SELECT_DIVIDE_TARGET_LIST_QUERY = null;

	/**
	 * Prepared once per marketing-filtered member with LIST_TABLE, POST_ID and MEMBER_ID bound.
	 */
	protected String UPDATE_MKT_N_FILTER = null;

	/**
	 * Run by updateFatigueList in batches, with POST_ID, SITE_ID, CHANNEL_TYPE and MEMBER_ID
	 * bound.
	 */
	protected String UPDATE_FATIGUE_N_FILTER = null;
	protected String UPSERT_FATIGUE_LIST_TABLE = null;

	/**
	 * Filled with FILTER_CNT and executed once after marketing filtering and once after fatigue
	 * filtering.
	 */
	protected String UPDATE_SCHD_FILTERED_TARGET = null;

	/**
	 * When non-null, rows are buffered and passed through updateBatchSendList before spooling.
	 * Rows rejected there are never spooled. When null, each row is spooled at once.
	 */
	protected String UPDATE_TARGET_LIST_QUERY = null;
	/**
	 * Its ${FATIGUE_TABLE} placeholder is replaced per call with the day or month table for the
	 * channel.
	 */
	protected String UPSERT_FATIGUE_LIST_QUERY = null;
	/**
	 * Expected to return FATIGUE_DAY_LIMIT and FATIGUE_MONTH_LIMIT columns.
	 */
	protected String SELECT_TARGET_FATIGUE_LIST_QUERY = null;

	/**
	 * Pending member IDs. Each list is flushed when it reaches UPDATE_ADDBATCH_CNT entries or on a
	 * final call with the last flag set.
	 */
	private List<String> FILTER_TARGET_LIST = null;
	private List<String> UPSERT_DAY_TARGET_LIST = null;
	private List<String> UPSERT_MONTH_TARGET_LIST = null;
	/**
	 * Set after the target scan finishes. It gates the schedule update that records the fatigue
	 * filter count.
	 */
	private boolean FILTER_UPDATE_SCHD_FLAG = false;

	/**
	 * Defaults to type 1 and an interval of 60 * 1000 (60000).
	 */
	public AbstractDbSpoolTask() throws Exception {
		super((short) 1, 60 * 1000);
	}

	public AbstractDbSpoolTask(short type) throws Exception {
		super(type, 60 * 1000);
	}

	public AbstractDbSpoolTask(short type, long interver) throws Exception {
		super(type, interver);
	}

	@Override
	public void execute_initiate() throws Exception {
		super.execute_initiate();
		if (log.isDebugEnabled()) {
			log.debug(" Request Connection");
		}
		EMS_CONNECTION = ConnectionPool.getConnection();
		if (log.isDebugEnabled()) {
			log.debug(" Get-Connetion " + EMS_CONNECTION.getName());
		}
		TMP_STRING_BUFFER = new StringBuffer(1024);
		FILTER_TARGET_LIST = new ArrayList<>();
		UPSERT_MONTH_TARGET_LIST = new ArrayList<>();
		UPSERT_DAY_TARGET_LIST = new ArrayList<>();
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		// Only logs under the task name; the error is not rethrown here.
		log.error(getName(), thw);
	}

	@Override
	public void release_Resource() {
		if (EMS_CONNECTION != null) {
			EMS_CONNECTION.recycle();
		}
		TMP_STRING_BUFFER = null;
	}

	/**
	 * 해당메서드는 동일행위관련 클래스 호출시 오버라이딩 하도록 한다.
	 *
	 * @param TARGET_PROPERTIES
	 * @throws Exception
	 */
	@Override
	protected void execute_ListLoad(Properties TARGET_PROPERTIES) throws Exception {

		// A null POST_ID skips the fatigue table names and the upserts. SEND_STATE defaults to
		// TEST, and TEST skips all fatigue work.
		String postId = TARGET_PROPERTIES.getProperty("POST_ID");
		String send_state = TARGET_PROPERTIES.getProperty("SEND_STATE", "TEST");
		log.info("spool make start [postId:{}]", postId);
		eMsStatement __SELECT_STATEMENT__ = null;
		eMsStatement __SELECT_FATIGUE_STATEMENT__ = null;
		eMsStatement __UPDATE_STATEMENT__ = null;
		eMsResultSet rs = null;
		eMsResultSet fatigueResultSet = null;

		eMsPreparedStatement PS_SELECT_SEND_LIMIT_VALUE = null;
		eMsPreparedStatement PS_UPDATE_SEND_RESULT = null;
		eMsPreparedStatement PS_INSERT_SEND_LIMIT_VALUE = null;
		eMsPreparedStatement PS_UPDATE_SEND_LIMIT_VALUE = null;

		try {
			__SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();
			__SELECT_FATIGUE_STATEMENT__ = EMS_CONNECTION.createStatement();
			__UPDATE_STATEMENT__ = EMS_CONNECTION.createStatement();
			// A non-numeric DIVIDE_CNT throws NumberFormatException. Example: DIVIDE_CNT=500 with
			// DIVIDE_SEND_USE_YN=Y gives 500 rows per spool file; with N, or with the -1 default,
			// SPOOL_LIMIT is used instead.
			int spoolLimit = Integer.parseInt(TARGET_PROPERTIES.getProperty("DIVIDE_CNT", "-1"));
			if (spoolLimit == -1 || "N".equals(TARGET_PROPERTIES.getProperty("DIVIDE_SEND_USE_YN", "N"))) {
				spoolLimit = SPOOL_LIMIT;
			}

			TMP_STRING_BUFFER.setLength(0);
			log.info("TARGET_PROPERTIES : {}", TARGET_PROPERTIES);
			log.info("TARGET_PROPERTIES_TEST : {}", TASK_PROPERTY);

			// 피로도 필터 사용, TEST 발송이 아닌 경우 피로도 한도 조회
			if ("Y".equals(FATIGUE_USE_YN) && ("Y").equals(TARGET_PROPERTIES.getProperty("FILTER_USE_YN", "N")) && !send_state.equals("TEST")) {
				log.info("SELECT_TARGET_FATIGUE_LIST_QUERY : {}", SELECT_TARGET_FATIGUE_LIST_QUERY);
				// Replaces ${...} placeholders with values from TARGET_PROPERTIES.
				StringConvertUtil.ConvertString(TMP_STRING_BUFFER, SELECT_TARGET_FATIGUE_LIST_QUERY, TARGET_PROPERTIES, "${", "}",
						true, false);
				log.info("fatigueQuery {}", TMP_STRING_BUFFER);
				fatigueResultSet = __SELECT_FATIGUE_STATEMENT__.executeQuery(TMP_STRING_BUFFER.toString());
				// If several rows come back, the last one sets the limits. If none do, DAY_LIMIT
				// and MONTH_LIMIT stay unset and no member is filtered below.
				while (fatigueResultSet.next()) {
					TARGET_PROPERTIES.setProperty("DAY_LIMIT", fatigueResultSet.getString("FATIGUE_DAY_LIMIT"));
					TARGET_PROPERTIES.setProperty("MONTH_LIMIT", fatigueResultSet.getString("FATIGUE_MONTH_LIMIT"));
				}
				TMP_STRING_BUFFER.setLength(0);
			}

			if (postId != null && !send_state.equals("TEST")) {
				// Stored as properties so the list query templates filled below can refer to the
				// fatigue tables.
				TARGET_PROPERTIES.setProperty("FATIGUE_DAY_TABLE", getFatigueListTableName(CHANNEL_TYPE, "DAY"));
				TARGET_PROPERTIES.setProperty("FATIGUE_MONTH_TABLE", getFatigueListTableName(CHANNEL_TYPE, "MONTH"));
			}
			if ("Y".equals(TARGET_PROPERTIES.getProperty("DIVIDE_SEND_USE_YN", "N"))) {
				// Drops the first four characters of LIST_TABLE, so a table named "TMS_X" gives
				// "PK_X". A missing or shorter LIST_TABLE property throws.
				String pkIndexName = "PK_" + TARGET_PROPERTIES.getProperty("LIST_TABLE").substring(4);
				TARGET_PROPERTIES.setProperty("PK_INDEX", pkIndexName);
				TARGET_PROPERTIES.setProperty("SPOOL_LIMIT", String.valueOf(spoolLimit));
				StringConvertUtil.ConvertString(TMP_STRING_BUFFER, SELECT_DIVIDE_TARGET_LIST_QUERY, TARGET_PROPERTIES, "${", "}", true, false);
			} else {
				String pkIndexName = "PK_" + TARGET_PROPERTIES.getProperty("LIST_TABLE").substring(4);
				TARGET_PROPERTIES.setProperty("PK_INDEX", pkIndexName);
				StringConvertUtil.ConvertString(TMP_STRING_BUFFER, SELECT_TARGET_LIST_QUERY, TARGET_PROPERTIES, "${", "}", true, false);
			}
			log.info("TARGET_PROPERTIES : {}", TARGET_PROPERTIES);
			log.info("SELECT_TARGET_LIST_QUERY : {} ", TMP_STRING_BUFFER.toString());
			rs = __SELECT_STATEMENT__.executeQuery(TMP_STRING_BUFFER.toString());
			Properties TARGET_INFO = new Properties();

			// 캠페인이고 광고 제외인경우 카운팅
			boolean isCamp = "Y".equalsIgnoreCase(TARGET_PROPERTIES.getProperty("CAMP_YN", "N"));
			// Total of fatigue-filter rows reported by updateFatigueList, which returns nonzero
			// only on calls that flush.
			int filterCnt = 0;
			List<String> filteredMemberId = new ArrayList<>();

			List<Properties> listTargetInfo = new ArrayList<>();

			while (rs.next()) {
				// A campaign row whose MKT_FLAG is N, when the job requires marketing consent
				// (MKT_YN=Y), is kept out of the spool and recorded for the update after the loop.
				if (isCamp && "N".equalsIgnoreCase(rs.getString("MKT_FLAG")) && "Y".equalsIgnoreCase(TARGET_PROPERTIES.getProperty("MKT_YN"))) {
					filteredMemberId.add(rs.getString("TMS_M_ID"));
					continue;
				}
				// 피로도
				if ("Y".equals(FATIGUE_USE_YN) && !send_state.equals("TEST") && ("Y").equalsIgnoreCase(TARGET_PROPERTIES.getProperty("FILTER_USE_YN", "N"))
						&& (Integer.parseInt(rs.getString("DAY_CNT")) >= Integer.parseInt(TARGET_PROPERTIES.getProperty("DAY_LIMIT", String.valueOf(Integer.MAX_VALUE)))
						|| Integer.parseInt(rs.getString("MONTH_CNT")) >= Integer.parseInt(TARGET_PROPERTIES.getProperty("MONTH_LIMIT", String.valueOf(Integer.MAX_VALUE))))) {
					// Limits default to Integer.MAX_VALUE when the fatigue query returned no rows.
					// Example: DAY_LIMIT 3 and DAY_CNT 3 filters the member. The ID is queued here
					// with any suffix still attached.
					String memberId = rs.getString("TMS_M_ID");
					filterCnt += updateFatigueList(memberId, UPDATE_FATIGUE_N_FILTER, false, TARGET_PROPERTIES.getProperty("SITE_ID"));
					continue;
				} else {
					// SMS 발송시에는 파츠번호 뒤를 붙여보내기 때문에 피로도 통과 멤버는 뒤에 파츠번호를 빼서 DB에 등록
					String memberId = "";
					// indexOf > 0 keeps an ID that starts with "_" whole. Example: "abc_2" is
					// recorded as "abc".
					if (rs.getString("TMS_M_ID").indexOf("_") > 0) {
						memberId = rs.getString("TMS_M_ID").split("_")[0];
					} else {
						memberId = rs.getString("TMS_M_ID");
					}

					if ("Y".equals(FATIGUE_USE_YN) && postId != null && !send_state.equals("TEST")) {
						// Both calls only queue the ID until their list holds UPDATE_ADDBATCH_CNT
						// entries.
						upsertFatigueList(UPSERT_DAY_TARGET_LIST, memberId, TARGET_PROPERTIES.getProperty("SITE_ID"), UPSERT_FATIGUE_LIST_QUERY, "DAY", true, false);
						upsertFatigueList(UPSERT_MONTH_TARGET_LIST, memberId, TARGET_PROPERTIES.getProperty("SITE_ID"), UPSERT_FATIGUE_LIST_QUERY, "MONTH", true, false);
					}
				}
				// 리스트에 누적된 결과셋들을 SpoolWriting한다.
				TARGET_INFO.clear();

				// TARGET_INFO is reused and cleared for each spooled row, so after the loop it
				// holds the last spooled row.
				rs.putToMap(TARGET_INFO, APPEND_TOTAL_SPOOL);
				if (UPDATE_TARGET_LIST_QUERY != null) {
					// A new Properties object is needed for each row because the buffered rows
					// must stay distinct until the flush.
					Properties resultProp = new Properties();
					rs.putToMap(resultProp, false);
					listTargetInfo.add(resultProp);
					if (listTargetInfo.size() % COMMIT_INTEVER == 0) {
						listTargetInfo = updateBatchSendList(listTargetInfo, spoolLimit);
						for (Properties targetInfo : listTargetInfo) {
							addSpoolCount++;
							// The check uses the counter value from before the increment. The row
							// that triggers a switch goes into the new file, and the counter
							// restarts at 1, counting it.
							if (SPOOL_ATTACH_COUNT++ >= spoolLimit) {
								SPOOL_ATTACH_COUNT = 1;
								String nextSpoolFileName = openNextSpooler();
								log.debug("SWITCH SPOOL", nextSpoolFileName);
							}
							addSpool(targetInfo);
						}
						listTargetInfo.clear();
					}
				} else {
					// Row-by-row path: the same spool-switch rule as the buffered path applies.
					addSpoolCount++;
					if (SPOOL_ATTACH_COUNT++ >= spoolLimit) {
						SPOOL_ATTACH_COUNT = 1;
						String nextSpoolFileName = openNextSpooler();
						log.debug("SWITCH SPOOL", nextSpoolFileName);
					}
					addSpool(TARGET_INFO);
				}
				// Reached only by rows that were spooled or buffered; filtered rows skip it
				// through continue.
				LIST_APPEND_FLAG = true;

			}
			// Flushes the remainder smaller than COMMIT_INTEVER. Example: 2500 rows flush at 1000
			// and 2000, then 500 here.
			if (listTargetInfo.size() > 0) {
				listTargetInfo = updateBatchSendList(listTargetInfo, spoolLimit);
				for (Properties targetInfo : listTargetInfo) {
					addSpoolCount++;
					if (SPOOL_ATTACH_COUNT++ >= spoolLimit) {
						SPOOL_ATTACH_COUNT = 1;
						String nextSpoolFileName = openNextSpooler();
						log.debug("SWITCH SPOOL", nextSpoolFileName);
					}
					addSpool(targetInfo);
				}
				listTargetInfo.clear();
			}
			if (TARGET_INFO != null) {
				// Gives "0" when no row reached the spooling step, since TARGET_INFO was never
				// filled.
				this.lastSpoolMemberId = TARGET_INFO.getProperty("TMS_M_ID", "0");
			}
			log.info("make spool end [lastMemberId:" + this.lastSpoolMemberId + ", addSpoolCount:"
					+ this.addSpoolCount + "]");

			FILTER_UPDATE_SCHD_FLAG = true;
			// Each member gets its own executeUpdate. A zero count is logged, not thrown, so the
			// loop continues.
			if (!filteredMemberId.isEmpty()) {
				Properties UPDATE_INFO = new Properties();
				UPDATE_INFO.setProperty("LIST_TABLE", LIST_TABLE);
				UPDATE_INFO.setProperty("POST_ID", POST_ID);
				String mktFilterQuery = UPDATE_MKT_N_FILTER.replace("${LIST_TABLE}", LIST_TABLE);
				eMsPreparedStatement psUpdateMktFilter = null;
				try {
					// The statement is recycled in the finally block even if one update throws.
					psUpdateMktFilter = EMS_CONNECTION.prepareStatement(mktFilterQuery, "${", "}");
					for (String memberId : filteredMemberId) {
						UPDATE_INFO.setProperty("MEMBER_ID", memberId);
						if (psUpdateMktFilter.executeUpdate(UPDATE_INFO) < 1) {
							log.error("MKT_FLAG Y=>N Changed Target User Filter Update Fail / MemberId : " + memberId);
						}
					}
				} finally {
					if (psUpdateMktFilter != null) {
						EMS_CONNECTION.recycleStatement(psUpdateMktFilter);
					}
				}
				// FILTER_CNT here is the number of marketing-filtered members only.
				UPDATE_INFO.setProperty("FILTER_CNT", filteredMemberId.size() + "");
				TMP_STRING_BUFFER.setLength(0);
				StringConvertUtil.ConvertString(TMP_STRING_BUFFER, UPDATE_SCHD_FILTERED_TARGET, UPDATE_INFO, "${", "}",
						true, false);
				if (__UPDATE_STATEMENT__.executeUpdate(TMP_STRING_BUFFER.toString()) < 1) {
					log.error("CAMP SCHD FILTER CNT UPDATE FAIL / FILTER_CNT :  " + filteredMemberId.size());
				}
			}

			if ("Y".equals(FATIGUE_USE_YN)) {

				// 수신후 남은 목록들 처리
				if (!UPSERT_DAY_TARGET_LIST.isEmpty()) {
					// The null member ID and the last flag force a flush of whatever is still
					// queued, even fewer than UPDATE_ADDBATCH_CNT entries.
					upsertFatigueList(UPSERT_DAY_TARGET_LIST, null, TARGET_PROPERTIES.getProperty("SITE_ID"), UPSERT_FATIGUE_LIST_QUERY, "DAY", true, true);
				}
				if (!UPSERT_MONTH_TARGET_LIST.isEmpty()) {
					upsertFatigueList(UPSERT_MONTH_TARGET_LIST, null, TARGET_PROPERTIES.getProperty("SITE_ID"), UPSERT_FATIGUE_LIST_QUERY, "MONTH", true, true);
				}
				if (!FILTER_TARGET_LIST.isEmpty()) {
					// The last fatigue-filter flush adds its count to the rows already counted
					// during the scan.
					filterCnt += updateFatigueList(null, UPDATE_FATIGUE_N_FILTER, true, TARGET_PROPERTIES.getProperty("SITE_ID"));
				}

				// The guard uses the local postId, while the update binds the instance POST_ID.
				// WORKDAY and SEQNO default to "0".
				if (FILTER_UPDATE_SCHD_FLAG && postId != null && !send_state.equals("TEST")) {
					log.info("FATIGUE FILTER START");
					Properties UPDATE_INFO = new Properties();
					UPDATE_INFO.setProperty("LIST_TABLE", LIST_TABLE);
					UPDATE_INFO.setProperty("POST_ID", POST_ID);
					UPDATE_INFO.setProperty("CHANNEL_TYPE", CHANNEL_TYPE);
					UPDATE_INFO.setProperty("WORKDAY", TARGET_PROPERTIES.getProperty("WORKDAY", "0"));
					UPDATE_INFO.setProperty("SEQNO", TARGET_PROPERTIES.getProperty("SEQNO", "0"));
					UPDATE_INFO.setProperty("FILTER_CNT", filterCnt + "");
					TMP_STRING_BUFFER.setLength(0);
					StringConvertUtil.ConvertString(TMP_STRING_BUFFER, UPDATE_SCHD_FILTERED_TARGET, UPDATE_INFO, "${",
							"}", true, false);
					log.info("FILTER_UPDATE_SCHD_FLAG!!! {}", TMP_STRING_BUFFER.toString());
					if (__UPDATE_STATEMENT__.executeUpdate(TMP_STRING_BUFFER.toString()) < 1) {
						log.error("CAMP SCHD FILTER CNT UPDATE FAIL / FILTER_CNT :  {} ", filterCnt);
					}

					log.info("FATIGUE FILTER END (update filterCnt : {})", filterCnt);
				}
			}
		} catch (Exception e) {
			log.error("Exception", e);
			log.info(e.toString());
			// Rethrown after logging, so the caller sees the failure; the finally block still
			// releases the statements.
			throw e;
		} finally {
			log.info("spool make end [postId:{}" + TARGET_PROPERTIES.getProperty("POST_ID") + "]");

			// Close failures are swallowed so that statement recycling below still runs.
			try {
				if (rs != null) {
					rs.close();
				}
				if (fatigueResultSet != null) {
					fatigueResultSet.close();
				}
			} catch (Exception e) {
			}

			if (PS_SELECT_SEND_LIMIT_VALUE != null) {
				PS_SELECT_SEND_LIMIT_VALUE.close();
				PS_SELECT_SEND_LIMIT_VALUE = null;
			}
			if (PS_UPDATE_SEND_RESULT != null) {
				PS_UPDATE_SEND_RESULT.close();
				PS_UPDATE_SEND_RESULT = null;
			}
			if (PS_INSERT_SEND_LIMIT_VALUE != null) {
				PS_INSERT_SEND_LIMIT_VALUE.close();
				PS_INSERT_SEND_LIMIT_VALUE = null;
			}
			if (PS_UPDATE_SEND_LIMIT_VALUE != null) {
				PS_UPDATE_SEND_LIMIT_VALUE.close();
				PS_UPDATE_SEND_LIMIT_VALUE = null;
			}

			// Only the statements are recycled; the connection stays open until release_Resource.
			EMS_CONNECTION.recycleStatement(__UPDATE_STATEMENT__);
			EMS_CONNECTION.recycleStatement(__SELECT_FATIGUE_STATEMENT__);
			EMS_CONNECTION.recycleStatement(__SELECT_STATEMENT__);
		}
	}

	/**
	 * 피로도 초과 대상을 모아 UPDATE_ADDBATCH_CNT 건 또는 마지막 호출 시 일괄 업데이트한다.
	 *
	 * @return 업데이트 처리 건수
	 * @throws SQLException
	 */
	protected int updateFatigueList(String memberId, String query, boolean lastFlag, String SiteId)
			throws SQLException {

		// Returns 0 on calls that only queue an ID. Example: calls 1 to 999 return 0, and call
		// 1000 returns the number of rows processed in the flush.
		int filterCnt = 0;

		if (memberId != null) {
			FILTER_TARGET_LIST.add(memberId);
		}
		if (FILTER_TARGET_LIST.size() >= UPDATE_ADDBATCH_CNT || lastFlag) {
			eMsConnection con = null;
			eMsPreparedStatement psUpdateFatigueList = null;
			Properties prop = new Properties();

			prop.setProperty("POST_ID", POST_ID);
			prop.setProperty("SITE_ID", SiteId);
			prop.setProperty("CHANNEL_TYPE", CHANNEL_TYPE);
			// Only the local copy is changed; the template passed in keeps its placeholder for
			// later calls.
			query = query.replace("${LIST_TABLE}", LIST_TABLE);
			try {
				// Uses its own pooled connection with autocommit off, so the batch commits as a
				// unit.
				con = ConnectionPool.getConnection();
				psUpdateFatigueList = con.prepareStatement(query, "${", "}");
				con.setAutoCommit(false);
				for (String targetMemberId : FILTER_TARGET_LIST) {
					prop.setProperty("MEMBER_ID", targetMemberId);
					psUpdateFatigueList.addBatch(prop);
					filterCnt++;
				}
				psUpdateFatigueList.executeBatch();
			} catch (Exception e) {
				// If no connection was obtained, the error propagates. Otherwise the batch is
				// rolled back and each member is retried with its own commit; members that fail
				// are logged and skipped, so filterCnt counts only updated rows.
				if (con == null) throw e;
				con.rollback();
				// 배치 실패 시 건별로 재처리
				filterCnt = 0;
				log.debug(e.toString());
				log.debug("CATCH LOGIC!!!! START :  {}", filterCnt);
				for (String targetMemberId : FILTER_TARGET_LIST) {
					prop.setProperty("MEMBER_ID", targetMemberId);
					try {
						filterCnt += psUpdateFatigueList.executeUpdate(prop);
						con.commit();
					} catch (Exception e2) {
						log.info(e2.toString());
					}
				}
				log.info("CATCH LOGIC!!!! END :  {}", filterCnt);
			} finally {
				if (psUpdateFatigueList != null) {
					psUpdateFatigueList.close();
				}
				if (con != null) {
					// Commits before restoring autocommit and closing, so per-row retries and the
					// batch both end committed.
					con.commit();
					con.setAutoCommit(true);
					con.close();
				}
			}
			// Cleared even when some members failed, so failed IDs are not retried on the next
			// flush.
			FILTER_TARGET_LIST.clear();
			log.debug("FATIGUE TARGET UPDATE SEND_LIST CNT : {}", filterCnt);
		}
		return filterCnt;
	}

	protected int upsertFatigueList(List<String> targetList, String memberId, String SiteId, String query, String dateType, boolean useYn, boolean lastYn)
			throws SQLException {
		// With useYn false, nothing is queued and 0 is returned.
		int filterCnt = 0;

		if (useYn) {
			if (memberId != null) {
				targetList.add(memberId);
			}

			if (targetList.size() >= UPDATE_ADDBATCH_CNT || lastYn) {
				eMsConnection con = null;
				eMsPreparedStatement sUpsertFatigueList = null;
				Properties prop = new Properties();

				prop.setProperty("CHANNEL_TYPE", CHANNEL_TYPE);
				prop.setProperty("SITE_ID", SiteId);
				if (dateType.equals("DAY")) {// 피로도 DAY 기준
					// POST_ID must be at least eight characters long. DAY uses its first eight
					// characters and MONTH its first six; any other dateType leaves FATIGUE_DATE
					// unset and gets an empty table name.
					prop.setProperty("FATIGUE_DATE", POST_ID.substring(0, 8));

				} else if (dateType.equals("MONTH")) {// 피로도 월 기준
					prop.setProperty("FATIGUE_DATE", POST_ID.substring(0, 6));
				}
				query = query.replace("${FATIGUE_TABLE}", getFatigueListTableName(CHANNEL_TYPE, dateType));
				try {
					con = ConnectionPool.getConnection();
					sUpsertFatigueList = con.prepareStatement(query, "${", "}");
					con.setAutoCommit(false);
					for (String targetMemberId : targetList) {
						prop.setProperty("MEMBER_ID", targetMemberId);
						sUpsertFatigueList.addBatch(prop);
						filterCnt++;
					}
					sUpsertFatigueList.executeBatch();
				} catch (Exception e) {
					// Same fallback as updateFatigueList: roll back, then upsert each member
					// separately, counting only the rows that succeed.
					if (con == null) throw e;
					con.rollback();
					filterCnt = 0;
					log.debug(e.toString());
					log.debug("CATCH LOGIC!!!! START :  {}", filterCnt);
					// 배치 실패 시 건별로 재처리
					for (String targetMemberId : targetList) {
						try {
							prop.setProperty("MEMBER_ID", targetMemberId);
							filterCnt += sUpsertFatigueList.executeUpdate(prop);
							con.commit();
						} catch (Exception ex) {
							log.info("error :  {}", ex.toString());
						}
					}
					log.debug("CATCH LOGIC!!!! END :  {}", filterCnt);
				} finally {
					// The statement and connection go back to the pool after the final commit.
					if (con != null) {
						con.commit();
						con.setAutoCommit(true);
						con.recycleStatement(sUpsertFatigueList);
						con.recycle();
					}
				}
				// Cleared whether or not every upsert succeeded.
				targetList.clear();
				log.info("FATIGUE LIST UPSERT CNT : {}", filterCnt);
			}
		}
		return filterCnt;
	}

	/**
	 * Maps EM, SM, KA and PU to channel-specific tables and any other code to the generic tables.
	 * A dateType other than DAY or MONTH gives "". A null ChannelType throws NullPointerException
	 * in the string switch.
	 */
	protected String getFatigueListTableName(String ChannelType, String dateType) {
		String targetFatigueListTable = "";
		log.info("ChannelType {} , dateType {}", ChannelType, dateType);
		switch (ChannelType) {
			case "EM":
				if (dateType.equals("DAY")) {
					targetFatigueListTable = "TMS_FATIGUE_EMAIL_DAY_LIST";
				} else if (dateType.equals("MONTH")) {
					targetFatigueListTable = "TMS_FATIGUE_EMAIL_MONTH_LIST";
				}
				break;

			case "SM":
				if (dateType.equals("DAY")) {
					targetFatigueListTable = "TMS_FATIGUE_SMS_DAY_LIST";
				} else if (dateType.equals("MONTH")) {
					targetFatigueListTable = "TMS_FATIGUE_SMS_MONTH_LIST";
				}
				break;
			case "KA":
				if (dateType.equals("DAY")) {
					targetFatigueListTable = "TMS_FATIGUE_KAKAO_DAY_LIST";
				} else if (dateType.equals("MONTH")) {
					targetFatigueListTable = "TMS_FATIGUE_KAKAO_MONTH_LIST";
				}
				break;
			case "PU":
				if (dateType.equals("DAY")) {
					targetFatigueListTable = "TMS_FATIGUE_PUSH_DAY_LIST";
				} else if (dateType.equals("MONTH")) {
					targetFatigueListTable = "TMS_FATIGUE_PUSH_MONTH_LIST";
				}
				break;
			default:
				if (dateType.equals("DAY")) {
					targetFatigueListTable = "TMS_FATIGUE_DAY_LIST";
				} else if (dateType.equals("MONTH")) {
					targetFatigueListTable = "TMS_FATIGUE_MONTH_LIST";
				}
				break;
		}

		return targetFatigueListTable;
	}

	/**
	 * 발송 대상 목록을 일괄 업데이트하고, 업데이트에 실패한 대상은 목록에서 제외한다.
	 *
	 * @throws Exception
	 */
	public List<Properties> updateBatchSendList(List<Properties> list, int spoolLimit) throws Exception {

		// insertCnt is only logged; the caller uses the returned list, which is the same list
		// object, minus any rows rejected on retry.
		int insertCnt = 0;
		eMsConnection conn = null;
		eMsPreparedStatement ps = null;

		try {
			conn = ConnectionPool.getConnection();
			conn.setAutoCommit(false);
			String query = UPDATE_TARGET_LIST_QUERY.replace("${LIST_TABLE}", LIST_TABLE);
			ps = conn.prepareStatement(query, "${", "}");
			for (Properties map : list) {
				insertCnt++;
				ps.addBatch(map);
			}
			ps.executeBatch();
			conn.commit();
		} catch (Exception e) {
			log.error("error:", e);
			if (conn == null) throw e;
			conn.rollback();
			insertCnt = 0;

			int size = list.size();

			// Iterates from the end so that remove(i) shifts only entries already retried.
			// Example: with three rows, if index 1 fails, index 0 is still at position 0.
			for (int i = size - 1; i >= 0; i--) {
				try {
					insertCnt += ps.executeUpdate(list.get(i));
				} catch (Exception ee) {
					list.remove(i);
				}
			}
		} finally {
			if (ps != null) {
				conn.recycleStatement(ps);
			}
			if (conn != null) {
				// Commits the successful per-row retries before the connection goes back to the
				// pool.
				conn.commit();
				conn.setAutoCommit(true);
				conn.recycle();
			}
		}
		log.info("updateBatchSendList Cnt:{}", insertCnt);

		return list;

	}

	/**
	 * Builds two property sets holding WORKDAY and TMS_M_ID and prints each one; it does not touch
	 * the database.
	 */
	public static void main(String[] args) {

		List<Properties> list = new ArrayList<>();
		Properties prop = new Properties();
		prop.put("WORKDAY", "2020");
		prop.put("TMS_M_ID", "test19218_4300547");
		list.add(prop);
		prop = new Properties();
		prop.put("WORKDAY", "2020");
		prop.put("TMS_M_ID", "test192185_4300547");
		list.add(prop);

		for (Properties data : list) {
			System.out.println(data.toString());
		}

	}

}
