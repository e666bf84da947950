/*
 * Builds one DAO for each of the five entity tables from the master's registered configs, each
 * config cloned so this session gets its own identity scope of the requested type. The getters
 * return those DAOs, and registerDao lets the session's generic insert and load calls find the DAO
 * for an entity class.
 */
package com.zalretro.bms.db;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig batteryBaseRecordDaoConfig;
    private final DaoConfig voltageRecordDaoConfig;
    private final DaoConfig mileRSOCDaoConfig;
    private final DaoConfig internalResistanceDaoConfig;
    private final DaoConfig offsetCapacityDaoConfig;

    private final BatteryBaseRecordDao batteryBaseRecordDao;
    private final VoltageRecordDao voltageRecordDao;
    private final MileRSOCDao mileRSOCDao;
    private final InternalResistanceDao internalResistanceDao;
    private final OffsetCapacityDao offsetCapacityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the master's config unshared, and initIdentityScope then gives this
        // session its own entity cache; get returns null for a DAO class the master did not
        // register, and clone would then throw.
        batteryBaseRecordDaoConfig = daoConfigMap.get(BatteryBaseRecordDao.class).clone();
        batteryBaseRecordDaoConfig.initIdentityScope(type);

        voltageRecordDaoConfig = daoConfigMap.get(VoltageRecordDao.class).clone();
        voltageRecordDaoConfig.initIdentityScope(type);

        mileRSOCDaoConfig = daoConfigMap.get(MileRSOCDao.class).clone();
        mileRSOCDaoConfig.initIdentityScope(type);

        internalResistanceDaoConfig = daoConfigMap.get(InternalResistanceDao.class).clone();
        internalResistanceDaoConfig.initIdentityScope(type);

        offsetCapacityDaoConfig = daoConfigMap.get(OffsetCapacityDao.class).clone();
        offsetCapacityDaoConfig.initIdentityScope(type);

        // The DAOs are made only after all configs are ready, and each is given this session.
        batteryBaseRecordDao = new BatteryBaseRecordDao(batteryBaseRecordDaoConfig, this);
        voltageRecordDao = new VoltageRecordDao(voltageRecordDaoConfig, this);
        mileRSOCDao = new MileRSOCDao(mileRSOCDaoConfig, this);
        internalResistanceDao = new InternalResistanceDao(internalResistanceDaoConfig, this);
        offsetCapacityDao = new OffsetCapacityDao(offsetCapacityDaoConfig, this);

        // Maps each entity class to its DAO, so the session's generic calls such as insert(entity)
        // can find the DAO from the entity's class.
        registerDao(BatteryBaseRecord.class, batteryBaseRecordDao);
        registerDao(VoltageRecord.class, voltageRecordDao);
        registerDao(MileRSOC.class, mileRSOCDao);
        registerDao(InternalResistance.class, internalResistanceDao);
        registerDao(OffsetCapacity.class, offsetCapacityDao);
    }

    public BatteryBaseRecordDao getBatteryBaseRecordDao() {
        return batteryBaseRecordDao;
    }

    /**
     * FragmentProtectionTimeLine queries its state change rows through this DAO.
     */
    public VoltageRecordDao getVoltageRecordDao() {
        return voltageRecordDao;
    }

    public MileRSOCDao getMileRSOCDao() {
        return mileRSOCDao;
    }

    public InternalResistanceDao getInternalResistanceDao() {
        return internalResistanceDao;
    }

    public OffsetCapacityDao getOffsetCapacityDao() {
        return offsetCapacityDao;
    }

}
