/*
 * Reads SMS send results from the SMS database, using one task's list table and ID range, and
 * pushes them into several stores. Each result row becomes a Properties object and is queued with
 * the automation or campaign updator, chosen by CHANNEL_TYPE. Rows that get past parsing are also
 * queued for a write back to the SMS log table, and failed sends can also be queued for the DAY
 * and MONTH fatigue tables. Each queue is flushed in batches, either when a list table changes or
 * when the queue size reaches a multiple of LIMIT_SMS_UPDATE_CNT, and once more after the last
 * row. Batches that fail are retried row by row, and a queue is cleared after its flush whether or
 * not the rows were written.
 */
package jupiter.mass.log.updator;

import com.humuson.tms.constrants.CommonType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;

public class SmsUpdator extends Task {
    private static final Logger       log                                        = LoggerFactory.getLogger(SmsUpdator.class);

    //각각 쿼리 변수명은 SQLManager의 쿼리 ID와 동일
    private String           QUERY_SELECT_TARGET_SMS_LIST_TABLE         = null;
    private String           QUERY_TARGET_SMS_RESULT_QUERY              = null;
    private String           QUERY_TARGET_FATIGUE_RESULT_QUERY          = null;
    /**
     * Static but assigned in the constructor, so every new SmsUpdator overwrites the shared value.
     */
    public static String     QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY   = null;
    public static String     QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO   = null;
    public String            UPDATE_TMS_SMS_QUE_LOG                     = null;

    // THREAD_ID 및 업데이트 최대 건수
    private String           THREAD_ID                                  = null;
    /**
     * Replaced by the task's CHECK_INTERVAL property; used as a modulo divisor, so a value of 0
     * would throw ArithmeticException on the first flush check.
     */
    private int	LIMIT_SMS_UPDATE_CNT 	= 1000;

    /**
     * Per-schedule tallies keyed by string; a Hashtable keeps one bean per key.
     */
    protected Hashtable<String, ScheduleTblBean> CAMP_SCHEDULE_PPT				= new Hashtable<String, ScheduleTblBean>();
    protected Hashtable<String, ScheduleTblBean> AUTO_SCHEDULE_PPT				= new Hashtable<String, ScheduleTblBean>();
    //업데이트 집계를 위한 로그 리스트
    protected List<Properties> AUTO_TARGETLIST 	  				 = null;
    protected List<Properties> CAMP_TARGETLIST 	  				 = null;
    //조건별 업데이트를 위한 로그 리스트
    protected List<Properties> FATIGUE_CHECK_LIST 	  				 = null;
    // TMS_SMS_QUE_LOG 업데이트를 위한 로그 리스트
    protected List<Properties> SMS_TARGETLIST 	  				 = null;


    /**
     * Shared by every instance and filled once by the static block; update_process and
     * smsTableBatchUpdate use it, while the fatigue, list and summary writers take the pool's
     * default connection.
     */
    private static ConnectInfo       connectInfo                     = new ConnectInfo();
    
    // queryid를 가져오기 위한 변수
    private static String     moduleName                                 = null;

    static {
    	// Upper-cased in the constructor to select the SqlManager query group for the SMS queries.
    	moduleName  = eMsSystem.getProperty("module.name", "common_update");
    	connectInfo.setDRIVER(eMsSystem.getProperty("sms.db.driver"));
        connectInfo.setDB_URL(eMsSystem.getProperty("sms.db.url"));
        connectInfo.setDB_UID(eMsSystem.getProperty("sms.db.id"));
        connectInfo.setDB_PASS(eMsSystem.getProperty("sms.db.pass"));
        connectInfo.setDB_INIT_QUERY(eMsSystem.getProperty("sms.db.init"));
        connectInfo.setDB_BASE_CHARSET(eMsSystem.getProperty("sms.db.base.charset"));
        connectInfo.setDB_OUT_CHARSET(eMsSystem.getProperty("sms.db.out.charset"));
        connectInfo.setDB_IN_CHARSET(eMsSystem.getProperty("sms.db.in.charset"));
    }

    /**
     * Loads every query before any task property is set; the fatigue and summary queries come from
     * fixed groups, not from moduleName.
     */
    public SmsUpdator() {
        QUERY_SELECT_TARGET_SMS_LIST_TABLE  	= SqlManager.getQuery(moduleName.toUpperCase(), "QUERY_SELECT_TARGET_SMS_LIST_TABLE");
        QUERY_TARGET_SMS_RESULT_QUERY 			= SqlManager.getQuery(moduleName.toUpperCase(), "QUERY_TARGET_SMS_RESULT_QUERY");
        QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = SqlManager.getQuery("MASS_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");      
        QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO = SqlManager.getQuery("AUTO_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO");
        
        UPDATE_TMS_SMS_QUE_LOG						= SqlManager.getQuery(moduleName.toUpperCase(), "UPDATE_TMS_SMS_QUE_LOG");
        
        QUERY_TARGET_FATIGUE_RESULT_QUERY = SqlManager.getQuery("FATIGUE", "QUERY_TARGET_FATIGUE_RESULT_QUERY");

        AUTO_TARGETLIST = new ArrayList<Properties>();
        CAMP_TARGETLIST = new ArrayList<Properties>();
        SMS_TARGETLIST = new ArrayList<Properties>();
        FATIGUE_CHECK_LIST = new ArrayList<Properties>();


    }

    /**
     * Must run before execute, because THREAD_ID and CHECK_INTERVAL are read here; a missing
     * CHECK_INTERVAL makes parseInt throw.
     */
    @Override
    public void setTaskProperty(Properties prop) {
        TASK_PROPERTY = prop;
        this.setName("SmsUpdator");
        this.setTaskID("SmsUpdator_" + TASK_PROPERTY.getProperty("THREAD_ID"));

        THREAD_ID = TASK_PROPERTY.getProperty("THREAD_ID");
        LIMIT_SMS_UPDATE_CNT = Integer.parseInt(TASK_PROPERTY.getProperty("CHECK_INTERVAL"));
    }

    /**
     * Throwables from init or main work are logged and swallowed, and releaseResource always runs
     * afterward.
     */
    @Override
    public void execute() {
        if (log.isDebugEnabled()) {
            log.debug("CALL SmsUpdator===> execute()");
        }

        try {
            excute_init();

            execute_main();
        } catch (Throwable thw) {
            log.error("SmsUpdator CALL execute() ERROR", thw);
        } finally {
            releaseResource();
        }
    }

    /**
     * Hook for subclasses; it does nothing here except debug logging.
     */
    protected void excute_init() throws Throwable {
        if (log.isDebugEnabled()) {
            log.debug("CALL SmsUpdator===> execute_init()");
        }
    }

    protected void releaseResource() {
        if (log.isDebugEnabled()) {
            log.debug("CALL SMSUpdator===> releaseResource()");
        }
    }

    protected void execute_main() throws Throwable {
        if (log.isDebugEnabled()) {
            log.debug("CALL SMSUpdator===> execute_main()");
        }
        
        // A missing SMS_LIST_TABLE gives "", which is then substituted into the queries.
        update_process(TASK_PROPERTY.getProperty("SMS_LIST_TABLE", ""));
    }

    /**
     * Errors inside the main try are logged and not rethrown, so a bad row ends the run with the
     * rows read so far unflushed; the finally block still closes the result set, statement and
     * connection.
     */
    public void update_process(String list_table) throws Exception {
    	log.debug("update_process start");
        eMsConnection moduleConnection = null;
        eMsStatement moduleSmsStmt = null;
        eMsResultSet moduleSmsResult = null;
        SmsAutoUpdator autoUpt = new SmsAutoUpdator();
        SmsCampUpdator campUpt = new SmsCampUpdator();
        
        Properties resultQueryProp = new Properties();
        // These values bind to ${...} placeholders in the result query, and the table name goes in
        // again through @{...} substitution.
        resultQueryProp.setProperty("SMS_LIST_TABLE", list_table);
        resultQueryProp.setProperty("MAX_ID", TASK_PROPERTY.getProperty("MAX_ID"));
        resultQueryProp.setProperty("MIN_ID", TASK_PROPERTY.getProperty("MIN_ID"));

        try {
        	moduleConnection = ConnectionPool.getConnection(connectInfo);
        	moduleSmsStmt = moduleConnection.createStatement();

        	// The result is written back into the field, so the @{SMS_LIST_TABLE} token is gone
        	// for any later call on this instance.
        	QUERY_TARGET_SMS_RESULT_QUERY = ppsParseSQL(QUERY_TARGET_SMS_RESULT_QUERY, "SMS_LIST_TABLE", list_table, "@{", "}");
            moduleSmsResult = moduleSmsStmt.executeQuery(QUERY_TARGET_SMS_RESULT_QUERY, resultQueryProp, "${", "}");

            Properties smsSendResultValue = null;
            String postId = "";
            String memberId = "";
            String currentList = "";
            String nextList = "";
            String campCurrentList = "";
            String campNextList = "";
            
            
            int posPostId = 0;
            String workDay = "";
            String seqNo = "";
            String tempMemberId;
            int posMemberId = 0;
            String memberIdSeq = "";
            
            //SMS 결과 쿼리 결과를 로그 리스트에 put하기
            while (moduleSmsResult.next()) {

            	smsSendResultValue = new Properties();
                smsSendResultValue.setProperty("SMS_LIST_TABLE", list_table);
                // Row columns are copied on top of the SMS_LIST_TABLE entry set just above.
                moduleSmsResult.putToMap(smsSendResultValue, false);
                
                
                // A row without POST_ID throws NullPointerException here, and so does one without
                // CHANNEL_TYPE on the next line; either ends the whole loop.
                postId = smsSendResultValue.getProperty("POST_ID").trim();
                memberId = "";
                /* 자동화의 경우 postid 값을 workday_seqno로 분리하여 저장함 */
                if(smsSendResultValue.getProperty("CHANNEL_TYPE").equals(CommonType.AUTO.getCode())) {
                	// Splits at the last underscore: POST_ID "A_B_7" gives WORKDAY "A_B" and SEQNO
                	// "7"; a POST_ID without an underscore skips the row entirely, including the
                	// SMS log and fatigue queues.
                	posPostId = postId.lastIndexOf("_");
                	if(posPostId < 0) continue;
                	
                	workDay = postId.substring(0,posPostId);
                	seqNo = postId.substring(posPostId + 1);
                	smsSendResultValue.setProperty("WORKDAY" , workDay);
                	smsSendResultValue.setProperty("SEQNO" , seqNo);
                	
                	// member_id값 가져오기
                	tempMemberId = smsSendResultValue.getProperty("MEMBER_ID").trim();
                	// Splits at the first underscore: "u1_3_9" gives M_ID "u1" and M_ID_SEQ "3_9";
                	// a MEMBER_ID without one is skipped like above.
                	posMemberId = tempMemberId.indexOf("_");
                	if(posMemberId < 0) continue;
                	
                	// Fixed by the first automation row, so the first comparison below always
                	// matches.
                	if(currentList.equals("")) currentList = smsSendResultValue.getProperty("LIST_TABLE", "");
    				nextList = smsSendResultValue.getProperty("LIST_TABLE", "");
    				
                	memberId = tempMemberId.substring(0,posMemberId);
                	memberIdSeq = tempMemberId.substring(posMemberId + 1);
                	
                	smsSendResultValue.put("M_ID" , memberId);
                	smsSendResultValue.put("M_ID_SEQ", memberIdSeq);
                	
                	// list_table이 바뀌는지 확인
    				if(currentList.equals(nextList)) {
    					try {
    				        autoUpt.addTargetData(smsSendResultValue, list_table);
    					} catch (Exception e) {
    						// A row that the updator rejects is dropped from every later queue,
    						// because continue skips the SMS log add.
    						continue;
    					}
    				}else {
    					// When the list table changes, rows queued for the old table are flushed
    					// before the new row is added; unlike the campaign branch, the SMS log is
    					// not flushed here.
    					if(autoUpt.listTableBatchUpdate(currentList) > 0) {

    						autoUpt.schdSummary();
    					}
    					currentList = nextList;
    					autoUpt.addTargetData(smsSendResultValue,list_table);
    				}
    				// 설정된 변수만큼 sms_log update하기
    				if(autoUpt.getSize() > 0 && autoUpt.getSize() % LIMIT_SMS_UPDATE_CNT == 0) {
    					log.debug("LIMIT_SMS_UPDATE_CNT : {}",LIMIT_SMS_UPDATE_CNT);
    					if(autoUpt.listTableBatchUpdate(currentList) > 0) {
    						autoUpt.schdSummary();
    						smsTableBatchUpdate(list_table);
    					}
                	}
                	
                 /* 캠페인의 경우 postid 값을 그대로 사용함 */
                } else {
                	// The campaign table is tracked separately from the automation table, so mixed
                	// channels don't trigger each other's flushes.
                	if(campCurrentList.equals("")) {
                		log.debug("LIST_TABLE {}",smsSendResultValue.getProperty("LIST_TABLE", ""));
                		campCurrentList = smsSendResultValue.getProperty("LIST_TABLE", "");
                	}
                	memberId = smsSendResultValue.getProperty("MEMBER_ID").trim();
                	
                	campNextList = smsSendResultValue.getProperty("LIST_TABLE", "");
                	
                	
                	// list_table이 바뀌는지 확인
    				if(campCurrentList.equals(campNextList)) {
    					try {
    						campUpt.addTargetData(smsSendResultValue, list_table);
    					} catch (Exception e) {
    						continue;
    					}
    				}else {
    					// The campaign flush on a table switch also writes the queued SMS log
    					// rows.
    					if(campUpt.listTableBatchUpdate(campCurrentList) > 0) {
    						campUpt.schdSummary();
    						smsTableBatchUpdate(list_table);
    					}
    					campCurrentList = campNextList;
    					campUpt.addTargetData(smsSendResultValue, list_table);
    				}

    				// 설정된 변수만큼 sms_log update하기
    				if(campUpt.getSize() > 0 && campUpt.getSize() % LIMIT_SMS_UPDATE_CNT == 0) {
    					if(campUpt.listTableBatchUpdate(campCurrentList) > 0) {
    						campUpt.schdSummary();
    						smsTableBatchUpdate(list_table);
    					}
                	}
                }
              

				/*
				 * 피로도 사용 시, 태스크 flag가 Y 이면서 실패 건수가 있는 이력을 로그 리스트에 put하기
				 */
                String FATIGUE_USE_YN = eMsSystem.getProperty("fatigue.yn", "N");
        		// Read on every row, so a change to the system property takes effect in mid-run.
        		if("Y".equals(FATIGUE_USE_YN)) {
        			if(TASK_PROPERTY.getProperty("FATIGUE_CHECK_FLAG", "N").equals("Y")
            			&& Integer.parseInt(smsSendResultValue.getProperty("FAIL_CNT")) > 0) {
        				// The same Properties object is also in SMS_TARGETLIST and was handed to
        				// an updator, so this overwrite is seen there too; for automation rows it
        				// becomes the part before the underscore.
        				smsSendResultValue.setProperty("MEMBER_ID", memberId);
            			// Takes the first eight characters of POST_ID; a shorter POST_ID throws
            			// and ends the loop.
            			smsSendResultValue.setProperty("FATIGUE_DATE", postId.substring(0,8));
            			
            			FATIGUE_CHECK_LIST.add(smsSendResultValue);
            			
            			// 조건별 아이디 업데이트 하기
        				if(FATIGUE_CHECK_LIST.size() % LIMIT_SMS_UPDATE_CNT == 0) {
        					// DAY must come before MONTH, because only the MONTH call clears the
        					// list; with the order reversed, the DAY call would find an empty
        					// list.
        					fatigueTableBatchUpdate("DAY");
        					fatigueTableBatchUpdate("MONTH");
        				}
            		}
        		}

				
                // 모든 row 로그 리스트에 저장
				SMS_TARGETLIST.add(smsSendResultValue);
            }

            // 오토집계 업데이트
            if(autoUpt.getSize() > 0) {
            	// Final flush for the table seen last; earlier tables were already flushed at each
            	// switch.
            	autoUpt.listTableBatchUpdate(currentList);
            	autoUpt.schdSummary();
            }
            
            // 캠페인 집계 업데이트 
            if(campUpt.getSize() > 0) {
            	// Final flush for the campaign table seen last.
            	campUpt.listTableBatchUpdate(campCurrentList);
            	campUpt.schdSummary();
            }
            
            //남아있는 로그 정보 업데이트 처리하기
            if(SMS_TARGETLIST.size() > 0) smsTableBatchUpdate(list_table);

            // Final fatigue flush, again DAY then MONTH so the list is cleared last.
            if(FATIGUE_CHECK_LIST.size() > 0) {
            	fatigueTableBatchUpdate("DAY");
            	fatigueTableBatchUpdate("MONTH");
            }

            
        } catch (Exception e) {
            log.error("[ERROR] SmsUpdator update_process()", e);
            
        } finally {

            // Checking each resource for null lets a failed getConnection or createStatement still
            // reach close without a NullPointerException.
            if (moduleSmsResult != null) {
                moduleSmsResult.close();
            }
            if (moduleSmsStmt != null) {
            	moduleSmsStmt.close();
            }

            if (moduleConnection != null) {
            	moduleConnection.close();
            }
        }
    }

	/**
	 * Writes every queued row to the SMS log table on the SMS connection and returns the batch
	 * statement count, not the rows affected; the row-by-row fallback leaves the count at 0.
	 */
	public int smsTableBatchUpdate(String list_table) throws SQLException {
		int successCnt = 0;
		eMsConnection emscon = null;
		eMsPreparedStatement batchPstmt = null;
		String query = "";
		try {
			emscon = ConnectionPool.getConnection(connectInfo);
			log.debug("UPDATE_TMS_SMS_QUE_LOG : {}",UPDATE_TMS_SMS_QUE_LOG);
			emscon.setAutoCommit(false);
			// Only @{SMS_LIST_TABLE} is substituted as text; each row then binds the remaining
			// ${...} names.
			query = ppsParseSQL(UPDATE_TMS_SMS_QUE_LOG, "SMS_LIST_TABLE", list_table, "@{", "}");
			batchPstmt = emscon.prepareStatement(query, "${", "}");
			for (Properties prop : SMS_TARGETLIST) {
				batchPstmt.addBatch(prop);
			}
			successCnt = batchPstmt.executeBatch().length;
			
		} catch (Exception e) {
			log.error("batchUpdate error : {}", e);

		    // Without a connection there is nothing to roll back, so the error is rethrown to the
		    // caller.
		    if (emscon == null) throw e;
		    emscon.rollback();
		    // Row-by-row retry with a commit after each row, so one bad row does not undo the
		    // others.
		    for (Properties prop : SMS_TARGETLIST) {
		       try {
		            batchPstmt.executeUpdate(prop);
		            emscon.commit();
		       } catch (Exception ex){
		            log.error("batchUpdate oneToOne error : {}", ex);
		       }
		     }
		} finally {
			// The statement is returned before the connection, and the final commit flushes the
			// batch path, which never committed inside the try block.
			if(batchPstmt != null) emscon.recycleStatement(batchPstmt);
			if (emscon != null) {
				
				emscon.commit();
				emscon.setAutoCommit(true);
				emscon.recycle();
			}
			// 모든 로그 업데이트 완료 후 로그 리스트 clear
			SMS_TARGETLIST.clear();
		}
		
		return successCnt;
	}

	/**
	 * Same batch-then-retry pattern as smsTableBatchUpdate, but it uses the pool's default
	 * connection and the fatigue table for dateType.
	 */
	public int fatigueTableBatchUpdate(String dateType) throws SQLException {
		int successCnt = 0;
		eMsConnection emscon = null;
		eMsPreparedStatement batchPstmt = null;
		String query = "";
		try {
			emscon = ConnectionPool.getConnection();
			log.info("QUERY_TARGET_FATIGUE_RESULT_QUERY : {}",QUERY_TARGET_FATIGUE_RESULT_QUERY);
			emscon.setAutoCommit(false);
			// The @{FATIGUE_LIST} token is replaced by the table name from getFatigueTable, for
			// example TMS_FATIGUE_SMS_DAY_LIST for "DAY".
			query = ppsParseSQL(QUERY_TARGET_FATIGUE_RESULT_QUERY, "FATIGUE_LIST", getFatigueTable(dateType), "@{", "}");
			log.info("QUERY_TARGET_FATIGUE_RESULT_QUERY : {}",query);
			batchPstmt = emscon.prepareStatement(query, "${", "}");
			for (Properties prop : FATIGUE_CHECK_LIST) {
				batchPstmt.addBatch(prop);
			}
			successCnt = batchPstmt.executeBatch().length;
			
		} catch (Exception e) {
			log.error("batchUpdate error : {}", e);

		    if (emscon == null) throw e;
		    emscon.rollback();
		    for (Properties prop : FATIGUE_CHECK_LIST) {
		       try {
		            batchPstmt.executeUpdate(prop);
		            emscon.commit();
		       } catch (Exception ex){
		            log.error("batchUpdate oneToOne error : {}", ex);
		       }
		     }
		} finally {
			// The list is kept after DAY so the same rows can go to MONTH; any other dateType also
			// leaves it uncleared.
			if(batchPstmt != null) emscon.recycleStatement(batchPstmt);
			if (emscon != null) {
				
				emscon.commit();
				emscon.setAutoCommit(true);
				emscon.recycle();
			}
			// DAY 와 MONTH 업데이트 완료 후 로그 리스트 clear
			if (dateType.equals("MONTH")) FATIGUE_CHECK_LIST.clear();
		}
		
		return successCnt;
	}
	
	/**
	 * Writes an updator's queued rows to its list table (@{LIST_TABLE}) in one batch on the default
	 * connection, retrying row by row when the batch fails, then clears the queue.
	 *
	 * @return the rows written
	 */
	protected int listBatchUpdate(List<Properties> targetList, String query, String listTable) throws SQLException {
		int successCnt = 0;
		eMsConnection emscon = null;
		eMsPreparedStatement batchPstmt = null;
		try {
			emscon = ConnectionPool.getConnection();
			emscon.setAutoCommit(false);
			// Only @{LIST_TABLE} is substituted as text; each row binds the other ${...}
			// placeholders when added to the batch.
			batchPstmt = emscon.prepareStatement(ppsParseSQL(query, "LIST_TABLE", listTable, "@{", "}"), "${", "}");
			for (Properties prop : targetList) {
				batchPstmt.addBatch(prop);
			}
			successCnt = batchPstmt.executeBatch().length;
		} catch (Exception e) {
			log.error("listBatchUpdate error : {}", listTable, e);
			if (emscon == null) throw e;
			emscon.rollback();
			for (Properties prop : targetList) {
				try {
					// Unlike the SMS and fatigue writers, the fallback counts affected rows, so
					// the return value reflects rows written one by one.
					successCnt += batchPstmt.executeUpdate(prop);
					emscon.commit();
				} catch (Exception ex) {
					log.error("listBatchUpdate oneToOne error : {}", listTable, ex);
				}
			}
		} finally {
			if (batchPstmt != null) emscon.recycleStatement(batchPstmt);
			if (emscon != null) {
				emscon.commit();
				emscon.setAutoCommit(true);
				emscon.recycle();
			}
			// Cleared even when rows failed, so failed rows are dropped, not retried on the next
			// flush.
			targetList.clear();
		}
		return successCnt;
	}

	/**
	 * Adds the counts of each schedule touched to its row with the summary query, then clears them.
	 */
	protected void scheduleSummary(Hashtable<String, ScheduleTblBean> schedules, String query) throws SQLException {
		// No catch block, so SQL errors reach the caller, but the finally block still recycles the
		// statement and connection and clears the map.
		eMsConnection emscon = ConnectionPool.getConnection();
		eMsPreparedStatement pstmt = null;
		try {
			pstmt = emscon.prepareStatement(query, "${", "}");
			for (ScheduleTblBean schedule : schedules.values()) {
				// A schedule whose update changes no row is only logged; the loop goes on with the
				// other schedules.
				if (pstmt.executeUpdate(schedule.getSummaryInfo()) < 1) {
					log.error("schedule summary update fail : {}", schedule.getSummaryInfo());
				}
			}
		} finally {
			emscon.recycleStatement(pstmt);
			emscon.recycle();
			// Cleared even after an exception, so counts not yet written are lost.
			schedules.clear();
		}
	}

	/**
	 * Any dateType other than DAY or MONTH maps to the general fatigue table.
	 */
	public  String getFatigueTable(String	dateType) {
		
		if(dateType.equals("DAY")) {
			return "TMS_FATIGUE_SMS_DAY_LIST";
		}else if(dateType.equals("MONTH")) {
			return "TMS_FATIGUE_SMS_MONTH_LIST";
		}else {
			return "TMS_FATIGUE_SMS_LIST";
		}
	}
	
    /**
     * 원본소스에서 replace하고자 하는 소스를 replace한다.
     * 
     * @param source - 원본 소스
     * @param mapping - replace 할 대상 String
     * @param value - replace 할 결과 String
     */
    protected String ppsParseSQL(String source, String mapping, String value, String start, String end) {
        // A null value is not checked here, and replace_target then returns null for the whole
        // query.
        if ((mapping == null) || (source == null)) {
            return source;
        }

        // The token is built from the delimiters, for example "@{" + "SMS_LIST_TABLE" + "}"
        // becomes "@{SMS_LIST_TABLE}".
        return replace_target(source, start + mapping + end, value);
    }
    
    /**
     * 원본소스에서 replace하고자 하는 소스를 replace한다.
     * 
     * @param target 대상 메시지
     * @param from 변경전 메시지
     * @param to 변경할 메시지
     * @return replace된 메시지
     */
    public static String replace_target(String target, String from, String to) {
        // Null for any null argument, not the unchanged target.
        if ((target == null) || (from == null) || (to == null)) {
            return null;
        }
        int idx1 = 0;
        int idx2 = 0;

        // Replaces every occurrence: "a@{X}b@{X}" with from "@{X}" and to "T" gives "aTbT".
        while ((idx2 = target.indexOf(from, idx1)) != -1) {
        	target = (target.substring(0, idx2) + to + target.substring(idx2 + from.length()));
        	// The search resumes after the inserted text, so a replacement that contains the
        	// pattern is not replaced again and the loop ends.
        	idx1 = (idx2 + to.length());
        }

        return target;
    }

	/**
	 * Nothing to release here, because each method recycles its own connections.
	 */
	@Override
	public void release_Resource() {

	}

	/**
	 * The name set here, with a serial date, replaces the "SmsUpdator" name set in
	 * setTaskProperty.
	 */
	@Override
	public void execute_initiate() throws Exception {
		this.setName("SmsUpdator_at_".concat(Cal.getSerialDate()));
	}

	/**
	 * Init failures are only logged; nothing is thrown again.
	 */
	@Override
	public void execute_initiateError(Throwable thw) {
		log.error("SmsUpdator init error", thw);
	}
	
	protected String getMonthListTableName(String month, String type) {
		// Months given as a single digit are zero-padded: ("3", "AUTO") gives
		// TMS_AUTO_SEND_LIST_03, and any type other than "AUTO" gives the campaign table.
		month = month.length() == 1 ? "0"+month : month;
		if(type.equals("AUTO")){
			return "TMS_AUTO_SEND_LIST_" + month;
		}else{
			return "TMS_CAMP_SEND_LIST_" + month;
		}
		
	}

}
