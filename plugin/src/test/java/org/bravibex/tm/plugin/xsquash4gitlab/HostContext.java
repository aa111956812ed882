package org.bravibex.tm.plugin.xsquash4gitlab;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;
import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.sql.DataSource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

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

	private static final ObjectMapper JSON = new ObjectMapper();

	public final GitLabStandIn gitLab;
	public final AnnotationConfigApplicationContext context;
	private final Path data;

	public HostContext(Path dataDir) throws Exception {
		data = dataDir.resolve("gitlab-data.json");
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
		sql("UPDATE BUGTRACKER SET URL = ?1 WHERE ID = 10", gitLab.getUrl());
	}

	/** Runs one SQL statement with its parameters. */
	public void sql(String statement, Object... parameters) {
		inTransaction(em -> {
			Query query = em.createNativeQuery(statement);
			for (int i = 0; i < parameters.length; i++) {
				query.setParameter(i + 1, parameters[i]);
			}
			query.executeUpdate();
		});
	}

	/** The GitLab stand-in's data, changed by the edit when one is given. */
	public ObjectNode gitLabData(Consumer<ObjectNode> edit) throws IOException {
		ObjectNode root = (ObjectNode) JSON.readTree(data.toFile());
		edit.accept(root);
		JSON.writeValue(data.toFile(), root);
		return root;
	}

	/** An issue of the GitLab stand-in's data, by its numeric id. */
	public static ObjectNode issue(ObjectNode data, int id) {
		for (JsonNode project : data.path("projects")) {
			for (JsonNode issue : project.path("issues")) {
				if (issue.path("id").asInt() == id) {
					return (ObjectNode) issue;
				}
			}
		}
		throw new IllegalArgumentException("No issue " + id);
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
