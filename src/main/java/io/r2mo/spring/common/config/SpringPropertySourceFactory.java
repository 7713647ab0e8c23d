/*
 * Lets @PropertySource load YAML by parsing the resource with Spring Boot's YAML loader and
 * returning it as a single property source.
 */
package io.r2mo.spring.common.config;

import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

import java.io.IOException;

/**
 * 读取 YAML 资源为 PropertySource（@PropertySource 默认只读 properties）
 */
public class SpringPropertySourceFactory implements PropertySourceFactory {

    @Override
    public PropertySource<?> createPropertySource(final String name, final EncodedResource resource) throws IOException {
        // Without an explicit name, the resource's file name becomes the source name.
        final String sourceName = null == name ? resource.getResource().getFilename() : name;
        // Only the first YAML document is kept; any document after a --- separator is dropped.
        return new YamlPropertySourceLoader().load(sourceName, resource.getResource()).get(0);
    }
}
