/*
 * Configures MyBatis-Plus for Spring Boot: it loads defaults from common-mybatis-plus.yml, scans
 * mapper interfaces from the package in the mybatis-plus.mapperPackage property, and turns on
 * transaction management with class-based proxies. The class is ordered before MyBatis-Plus's own
 * inner-interceptor auto-configuration. It builds one MybatisPlusInterceptor whose chain holds an
 * optional tenant filter, then pagination, then optimistic locking. It also registers the handler
 * MyBatis-Plus uses to fill entity fields on insert and update.
 */
package io.r2mo.spring.mybatisplus.config;

import cn.hutool.extra.spring.SpringUtil;

import com.baomidou.mybatisplus.autoconfigure.MybatisPlusInnerInterceptorAutoConfiguration;
import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.OptimisticLockerInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.TenantLineInnerInterceptor;

import io.r2mo.spring.common.config.SpringPropertySourceFactory;
import io.r2mo.spring.mybatisplus.handler.InjectionMetaObjectHandler;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@AutoConfiguration(before = MybatisPlusInnerInterceptorAutoConfiguration.class)
@EnableTransactionManagement(proxyTargetClass = true)
@MapperScan("${mybatis-plus.mapperPackage}")
@Slf4j
@PropertySource(value = "classpath:common-mybatis-plus.yml",
    factory = SpringPropertySourceFactory.class) // NOSONAR
public class MybatisPlusConfiguration {

    private final DataSource dataSource;

    public MybatisPlusConfiguration(final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        final MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // 「🏅」先出现租户插件（未注册租户插件时跳过）
        try {
            // The tenant interceptor is taken from the Spring context at bean creation. If no such
            // bean exists, getBean throws BeansException, which is swallowed, so the chain starts
            // at pagination instead.
            final TenantLineInnerInterceptor tenant = SpringUtil.getBean(TenantLineInnerInterceptor.class);
            interceptor.addInnerInterceptor(tenant);
        } catch (final BeansException ignored) {
        }
        // JDBC 分页专用拦截器
        final PaginationInnerInterceptor paginationInnerInterceptor = new PaginationInnerInterceptor();
        paginationInnerInterceptor.setOverflow(true); // 检查页码是否大于总页码，等于执行第一页
        // Inner interceptors run in the order they are added, so any tenant condition is already
        // in the SQL before pagination derives its count and limit queries.
        interceptor.addInnerInterceptor(paginationInnerInterceptor);
        // 乐观锁
        final OptimisticLockerInnerInterceptor lockerInnerInterceptor = new OptimisticLockerInnerInterceptor();
        // 「🏅」Mybatis执行Update时，就会触发乐观锁的相关行为【必须添加】
        // 开启乐观锁必须为拦截器配置 OptimisticLockerInnerInterceptor
        // 开启乐观锁后，触发乐观锁必须同时满足如下条件：
        // - sql是 UPDATE 语句
        // - 更新对象存在@version注解的字段
        // - 满足以下任一条件
        // - 没有在更新条件里手动设置过 version
        // - version是xml方式设置在更新条件上
        // 满足条件后，乐观锁效果如下
        //   1、  会执行 version = #{entity.version} 作为更新条件（如果没在更新条件里设置）
        //   2、  设置 version = version + 1 作为更新set内容
        interceptor.addInnerInterceptor(lockerInnerInterceptor);
        log.info("[ R2MO ] Config / Mybatis-Plus Interceptor 配置完成！");

        return interceptor;
    }

    @Bean
    public MetaObjectHandler metaObjectHandler() {
        // A new InjectionMetaObjectHandler instance is exposed as the single MetaObjectHandler
        // bean that MyBatis-Plus consults during automatic field filling.
        return new InjectionMetaObjectHandler();
    }
}
