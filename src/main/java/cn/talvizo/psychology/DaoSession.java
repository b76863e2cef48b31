/*
 * Holds one TestingResultDao and one PushMsgDao for a single session. Each is built from its own
 * copy of the master's config with the chosen identity scope, and both are registered so the
 * session can route entity operations to the right DAO.
 */
package cn.talvizo.psychology;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig testingResultConfig;
    private final DaoConfig pushMsgConfig;

    private final TestingResultDao testingResultDao;
    private final PushMsgDao pushMsgDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from other sessions made from the same
        // map.
        testingResultConfig = daoConfigMap.get(TestingResultDao.class).clone();
        testingResultConfig.initIdentityScope(type);

        pushMsgConfig = daoConfigMap.get(PushMsgDao.class).clone();
        pushMsgConfig.initIdentityScope(type);

        testingResultDao = new TestingResultDao(testingResultConfig, this);
        pushMsgDao = new PushMsgDao(pushMsgConfig, this);

        // Maps each entity class to its DAO, which the generic insert, update and load methods of
        // AbstractDaoSession use.
        registerDao(TestingResult.class, testingResultDao);
        registerDao(PushMsg.class, pushMsgDao);
    }
    
    public PushMsgDao getPushMsgDao() {
        return pushMsgDao;
    }

    public TestingResultDao getTestingResultDao() {
        return testingResultDao;
    }

}
