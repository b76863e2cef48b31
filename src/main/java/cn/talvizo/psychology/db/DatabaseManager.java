/*
 * Opens a greenDAO session on an SQLite database named after the current user id and offers
 * queries and writes for testing results and push messages. One instance is built lazily by
 * getInstance and keeps the database of the user current at that moment until clearInstance drops
 * it. Queries and clearPushMessages lock on the DAO they touch.
 */
package cn.talvizo.psychology.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.talvizo.psychology.DaoMaster;
import cn.talvizo.psychology.DaoSession;
import cn.talvizo.psychology.PushMsg;
import cn.talvizo.psychology.PushMsgDao;
import cn.talvizo.psychology.TestingResult;
import cn.talvizo.psychology.TestingResultDao;
import cn.talvizo.psychology.TalvizoContext;

import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

public class DatabaseManager {
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private SQLiteDatabase database;
    /**
     * Fetched once from the session; each also serves as the lock for its table's queries.
     */
    private final TestingResultDao testingResultDao;
    private final PushMsgDao pushMsgDao;

    private DatabaseManager(Context context) {
        // The database file name is the user id read at construction time.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, TalvizoContext.getInstance().getUserId(), null);
        database = helper.getWritableDatabase();
        daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();
        testingResultDao = daoSession.getTestingResultDao();

        pushMsgDao = daoSession.getPushMsgDao();
    }

    private static DatabaseManager instance = null;

    /**
     * The context matters only on the call that builds the instance; later calls return the
     * existing one.
     */
    public static DatabaseManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    synchronized (DatabaseManager.class) {
                        instance = new DatabaseManager(context);
                    }
                }
            }
        }
        return instance;
    }

    public void clearInstance() {
        // Only forgets the instance: the next getInstance opens a new manager for whichever user
        // id is current then.
        instance = null;
    }

    public void clearPushMessages() {
        synchronized (pushMsgDao) {
            pushMsgDao.deleteAll();
        }
    }

    public List<PushMsg> getPushMessages() {
        synchronized (pushMsgDao) {
            // Newest first by Time.
            return pushMsgDao.queryBuilder().orderDesc(PushMsgDao.Properties.Time).list();
        }
    }

    public List<TestingResult> getAllTestingResults() {
        synchronized (testingResultDao) {
            return testingResultDao.loadAll();
        }
    }

    public List<TestingResult> getTestingResultsByType(int type) {
        synchronized (testingResultDao) {
            // At most one row, the newest result of this type by testing time, or an empty list.
            return testingResultDao.queryBuilder()
                    .where(new WhereCondition.StringCondition("test_type = "+type))
                    .orderDesc(TestingResultDao.Properties.TestingTime)
                    .limit(1)
                    .list();
        }
    }

    public List<TestingResult> getUnuploadedResults() {
        synchronized (testingResultDao) {
            // Raw SQL on the IS_UPLOAD column, matching rows whose value is 0.
            return testingResultDao.queryBuilder()
                    .where(new WhereCondition.StringCondition("IS_UPLOAD = 0"))
                    .build()
                    .list();
        }
    }

    /**
     * Ordering rides inside the raw where text, newest testing_time first, so the condition on the
     * timestamp (rows tested before it) goes ahead of that text.
     */
    public List<TestingResult> getSortedResultsByType(int type, long timestamp, int limit) {
        synchronized (testingResultDao) {
            // For type 2, timestamp T and limit 10 this returns up to ten type-2 rows tested
            // before T, newest first.
            return testingResultDao.queryBuilder()
                    .where(TestingResultDao.Properties.TestingTime.lt(timestamp), new WhereCondition.StringCondition(
                            "test_type = "+type+" ORDER BY testing_time DESC"))
                    .limit(limit)
                    .build()
                    .list();
        }
    }

    public void saveResult(TestingResult entity) {
        // A null entity is ignored instead of inserted.
        if (entity ==null) {
            return;
        }
        testingResultDao.insert(entity);
    }

    public void updateTestingResult(TestingResult entity) {
        testingResultDao.update(entity);
    }

    public void deleteResult(TestingResult entity) {
        testingResultDao.delete(entity);
    }
}
