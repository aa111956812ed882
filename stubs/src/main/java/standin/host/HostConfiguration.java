// Stand-in for the host's Spring configuration: H2 through Hibernate, JPA transactions that jOOQ joins,
// the host stand-in's services, and the @Configuration classes of the plug-ins on the class path.
package standin.host;

import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@ComponentScan({"org.bravibex.tm.service", "org.bravibex.tm.web"})
@ComponentScan(basePackages = "org.bravibex.tm.plugin", useDefaultFilters = false,
	includeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = Configuration.class))
public class HostConfiguration {

	static {
		// Hibernate logs through slf4j, at the level of simplelogger.properties
		System.setProperty("org.jboss.logging.provider", "slf4j");
	}

	/** The database: the setting host.db.url, an in-memory H2 database when unset. */
	@Bean
	public DataSource dataSource(@Value("${host.db.url:jdbc:h2:mem:host;DB_CLOSE_DELAY=-1}") String url) {
		JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setURL(url);
		return dataSource;
	}

	@Bean
	public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
		LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
		factory.setDataSource(dataSource);
		factory.setPackagesToScan("org.bravibex", "standin.host");
		factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
		Properties properties = new Properties();
		properties.setProperty("hibernate.hbm2ddl.auto", "update");
		properties.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
		factory.setJpaProperties(properties);
		return factory;
	}

	@Bean
	public JpaTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
		return new JpaTransactionManager(entityManagerFactory);
	}

	/** Runs on the connection of the current JPA transaction. */
	@Bean
	public DSLContext dslContext(DataSource dataSource) {
		return DSL.using(new TransactionAwareDataSourceProxy(dataSource), SQLDialect.H2);
	}

	@Bean
	public MessageSource messageSource() {
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		messageSource.setBasename("standin-host-messages");
		messageSource.setDefaultEncoding("UTF-8");
		return messageSource;
	}
}
