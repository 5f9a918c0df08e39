/*
 * Spring configuration that loads properties from app.ini in the conf folder one level above the
 * working directory and exposes a newly constructed Options bean.
 */
package db.cloud.backup.app;

import db.cloud.backup.utils.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;

@Configuration
@PropertySource(value = { "file:../conf/app.ini" })
public class AppConfig {

	@Autowired
	Environment env;

	@Bean
	public Options options() {
		return new Options();
	}
}
