/*
 * Spring Boot tests of the MyBatis-Plus setup running under tenant 1: pagination past the last
 * page, tenant filtering, optimistic locking and audit filling, with each test's changes rolled
 * back.
 */
package io.r2mo.spring.mybatisplus.mapper;

import com.baomidou.mybatisplus.annotation.*;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.inner.TenantLineInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import java.time.LocalDateTime;
import lombok.Data;
import net.sf.jsqlparser.expression.LongValue;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.transaction.annotation.Transactional;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(classes = MybatisPlusConfigurationTest.App.class)
@Transactional
class MybatisPlusConfigurationTest {

    @EnableAutoConfiguration
    static class Plain {
    }

    @EnableAutoConfiguration
    static class App {
        @Bean
        TenantLineInnerInterceptor tenant() {
            // Every statement is tied to tenant id 1, given as a SQL long literal.
            return new TenantLineInnerInterceptor(() -> new LongValue(1));
        }
    }

    @Data
    public static class Item {
        /**
         * The id is generated by the database, and insert writes the key back into the entity,
         * which auditFieldsAreFilled then reads.
         */
        @TableId(type = IdType.AUTO)
        private Long id;
        @Version
        private Integer version;
        @TableField(fill = FieldFill.INSERT)
        private LocalDateTime createdAt;
        @TableField(fill = FieldFill.INSERT_UPDATE)
        private LocalDateTime updatedAt;
    }

    interface ItemMapper extends BaseMapper<Item> {
    }

    @Autowired
    private ItemMapper mapper;

    @Test
    void pageBeyondLastReturnsFirst() {
        // Size 2 over 3 rows gives 2 pages, so page 5 is past the end; the pagination setup is
        // expected to fall back to page 1, which holds 2 rows.
        final Page<Item> page = this.mapper.selectPage(new Page<>(5, 2), null);
        assertEquals(1, page.getCurrent());
        assertEquals(3, page.getTotal());
        assertEquals(2, page.getRecords().size());
    }

    @Test
    void tenantFiltersAndFillsRows() {
        assertNull(this.mapper.selectById(4L));
        this.mapper.insert(new Item());
        assertEquals(4, this.mapper.selectCount(null));
        // Plain declares no tenant interceptor, and try-with-resources closes this second context
        // after its one count.
        try (ConfigurableApplicationContext plain = SpringApplication.run(Plain.class)) {
            assertEquals(4, plain.getBean(ItemMapper.class).selectCount(null));
        }
    }

    @Test
    void staleVersionUpdatesNothing() {
        // Row 1 is expected to start at version 0: the first update matches version 0 and writes
        // 1, then resetting the entity to 0 makes the second update match no row.
        final Item item = this.mapper.selectById(1L);
        assertEquals(1, this.mapper.updateById(item));
        assertEquals(1, this.mapper.selectById(1L).getVersion());
        item.setVersion(0);
        assertEquals(0, this.mapper.updateById(item));
    }

    @Test
    void auditFieldsAreFilled() {
        final Item item = new Item();
        this.mapper.insert(item);
        final Item saved = this.mapper.selectById(item.getId());
        assertNotNull(saved.getUpdatedAt());
        this.mapper.updateById(saved);
        // Insert set both stamps to one instant; the update refills updatedAt with a later one.
        assertTrue(this.mapper.selectById(item.getId()).getUpdatedAt().isAfter(saved.getCreatedAt()));
    }
}
