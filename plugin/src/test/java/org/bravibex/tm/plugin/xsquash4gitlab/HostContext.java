package org.bravibex.tm.plugin.xsquash4gitlab;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;
import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

import standin.gitlab.GitLabStandIn;
import standin.host.HostConfiguration;

/**
 * The Spring context as the host builds it, on an in-memory H2 database seeded with the example's
 * seed script, and the GitLab stand-in in-process serving a copy of src/test/resources/gitlab-data.json.
 */
public final class HostContext implements AutoCloseable {

	public final GitLabStandIn gitLab;
	public final AnnotationConfigApplicationContext context;

	public HostContext(Path dataDir) throws Exception {
		Path data = dataDir.resolve("gitlab-data.json");
		try (InputStream in = HostContext.class.getResourceAsStream("/gitlab-data.json")) {
			Files.copy(in, data);
		}
		gitLab = GitLabStandIn.start(data, 0);
		context = new AnnotationConfigApplicationContext();
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
			Map.of("host.db.url", "jdbc:h2:mem:" + dataDir.getFileName() + ";DB_CLOSE_DELAY=-1")));
		context.register(HostConfiguration.class);
		context.refresh();
		try (Connection connection = bean(DataSource.class).getConnection()) {
			ScriptUtils.executeSqlScript(connection, new FileSystemResource("../stubs/example/seed.sql"));
		}
		inTransaction(em -> em.createNativeQuery("UPDATE BUGTRACKER SET URL = ?1 WHERE ID = 10").setParameter(1, gitLab.getUrl()).executeUpdate());
	}

	public <T> T bean(Class<T> type) {
		return context.getBean(type);
	}

	/** Runs the work in a transaction of its own entity manager. */
	public void inTransaction(Consumer<EntityManager> work) {
		EntityManager em = bean(EntityManagerFactory.class).createEntityManager();
		try {
			em.getTransaction().begin();
			work.accept(em);
			em.getTransaction().commit();
		} finally {
			em.close();
		}
	}

	@Override
	public void close() {
		context.close();
		gitLab.stop();
	}
}
