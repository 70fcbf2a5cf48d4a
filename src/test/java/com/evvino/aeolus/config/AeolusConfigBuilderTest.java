/*
 * Builds the configuration from the test classpath's aeolus-config.xml and checks that the
 * framework's default serializers and MyBatis environment survive the merge. A second test feeds
 * an inline document whose plugin lacks an id. It expects IllegalArgumentException from
 * buildAeolusConfig. Each test makes its own builder; buildMybatisConfig is called on the same
 * builder after buildAeolusConfig.
 */
package com.evvino.aeolus.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.evvino.aeolus.converter.DefaultConverter;
import com.evvino.aeolus.converter.JsonConverter;

/**
 * The project's config merged over the framework defaults, as the listener builds it.
 */
public class AeolusConfigBuilderTest {

	@Test
	public void projectConfigMergesOverDefaults() throws Exception {
		AeolusConfigBuilder builder = new AeolusConfigBuilder(getClass().getResourceAsStream("/aeolus-config.xml"));
		AeolusConfig config = builder.buildAeolusConfig();
		assertEquals("UTF-8", config.getEcoding());
		assertTrue(config.getSerializers().contains(JsonConverter.class));
		assertTrue(config.getSerializers().contains(DefaultConverter.class));
		String xml = builder.buildMybatisConfig();
		assertNotNull(xml);
		assertTrue(xml, xml.contains("<environment id=\"aeolus\">"));
		assertTrue(xml, xml.contains("DruidDataSourceFactory"));
		assertTrue(xml, xml.contains("RecordBaseTypeHandler"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void pluginWithoutIdIsRefused() throws Exception {
		// The plugin element has a class attribute but no id.
		String xml = "<aeolus><plugins><plugin class=\"com.evvino.aeolus.servlet.listener.AeolusConfigListener\"/></plugins></aeolus>";
		new AeolusConfigBuilder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).buildAeolusConfig();
	}
}
