/*
 * Fills audit timestamps on insert and refreshes updatedAt on every update.
 */
package io.r2mo.spring.mybatisplus.handler;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import org.apache.ibatis.reflection.MetaObject;

import java.time.LocalDateTime;

/**
 * 审计字段填充：插入时 createdAt / updatedAt，更新时 updatedAt
 */
public class InjectionMetaObjectHandler implements MetaObjectHandler {

    @Override
    public void insertFill(final MetaObject metaObject) {
        final LocalDateTime now = LocalDateTime.now();
        // Strict fill sets a field only while it is null, so a value the caller set survives; both
        // fields share now, so they start out equal.
        this.strictInsertFill(metaObject, "createdAt", LocalDateTime.class, now);
        this.strictInsertFill(metaObject, "updatedAt", LocalDateTime.class, now);
    }

    @Override
    public void updateFill(final MetaObject metaObject) {
        // 已有旧值时也覆盖
        this.setFieldValByName("updatedAt", LocalDateTime.now(), metaObject);
    }
}
