// Stand-in for the host's part: boots the host stand-in with the plug-ins on the class path on an H2 file
// database (setting host.db.url, ./example-host by default), runs one command and prints its result as JSON.
// The commands are in README.md.
package standin.example;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.bravibex.tm.domain.customfield.CustomFieldValue;
import org.bravibex.tm.domain.requirement.Requirement;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

import standin.host.HostConfiguration;

public final class Example {

	private static final String PLUGIN = "org.bravibex.tm.plugin.xsquash4gitlab.";
	private static final ObjectMapper JSON = new ObjectMapper()
		.enable(SerializationFeature.INDENT_OUTPUT)
		.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

	private final AnnotationConfigApplicationContext host;

	private Example(AnnotationConfigApplicationContext host) {
		this.host = host;
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: Example <command> [arguments], see README.md");
			System.exit(2);
		}
		System.setProperty("host.db.url", System.getProperty("host.db.url", "jdbc:h2:file:./example-host"));
		try (AnnotationConfigApplicationContext host = new AnnotationConfigApplicationContext(HostConfiguration.class)) {
			Object result = new Example(host).run(args[0], Arrays.copyOfRange(args, 1, args.length));
			System.out.println(JSON.writeValueAsString(result));
		}
	}

	private Object run(String command, String[] args) throws Exception {
		switch (command) {
			case "seed":
				try (Connection connection = host.getBean(DataSource.class).getConnection()) {
					ScriptUtils.executeSqlScript(connection, new FileSystemResource(args[0]));
				}
				return Map.of("seeded", args[0]);
			case "config-page":
				return call("service.ConfigurationDisplayService", "getConfigurationPage", Long.valueOf(args[0]));
			case "perimeter":
				return call("service.GitLabPerimeterService", "getPerimeterReferentialData", Long.valueOf(args[0]), args[1]);
			case "boards":
				return call("service.GitLabPerimeterService", "getBoards", Long.valueOf(args[0]), args[1]);
			case "store-config":
				Object userConfiguration = JSON.readValue(new File(args[1]), Class.forName(PLUGIN + "domain.UserConfiguration"));
				call("repository.PluginRequirementDao", "storeConfigurationForProject", Long.valueOf(args[0]), userConfiguration);
				return call("service.UserConfigurationService", "getUserConfiguration", Long.valueOf(args[0]));
			case "reset-sync":
				EntityManager entityManager = host.getBean(EntityManagerFactory.class).createEntityManager();
				call("repository.PluginRequirementDao", "resetLastSyncDate", entityManager.find(RemoteSynchronisation.class, Long.valueOf(args[0])));
				return extenders(entityManager, Long.valueOf(args[0]));
			case "simulate":
				Object model = JSON.readValue(new File(args[1]), Class.forName(PLUGIN + "controller.model.CreateSynchronisationModel"));
				return call("service.SynchronisationService", "simulateNewSynchronisation", Long.parseLong(args[0]), model);
			case "sync":
				call("service.SynchronisationService", "performSynchronisation");
				return synchronisations(host.getBean(EntityManagerFactory.class).createEntityManager());
			case "requirements":
				return requirements(host.getBean(EntityManagerFactory.class).createEntityManager(), Long.valueOf(args[0]));
			default:
				throw new IllegalArgumentException("Unknown command " + command + ", see README.md");
		}
	}

	/** Calls a method of a plug-in bean, found by its class name and its argument count. */
	private Object call(String beanClass, String methodName, Object... args) throws Exception {
		Object bean = host.getBean(Class.forName(PLUGIN + beanClass));
		Method method = Arrays.stream(bean.getClass().getMethods())
			.filter(m -> m.getName().equals(methodName) && m.getParameterCount() == args.length)
			.findFirst().orElseThrow(() -> new NoSuchMethodException(methodName));
		try {
			return method.invoke(bean, args);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	private static Object synchronisations(EntityManager entityManager) {
		Map<Long, Object> result = new LinkedHashMap<>();
		entityManager.createQuery("select s from RemoteSynchronisation s order by s.id", RemoteSynchronisation.class).getResultList()
			.forEach(s -> result.put(s.getId(), row("name", s.getName(), "status", s.getSynchronisationStatus(),
				"lastStatus", s.getLastSynchronisationStatus(), "lastSyncDate", s.getLastSyncDate(),
				"lastSuccessfulSyncDate", s.getLastSuccessfulSyncDate())));
		return result;
	}

	/** The project's folders, then its requirements with their fields, custom field values and sync extenders. */
	private static Object requirements(EntityManager entityManager, Long projectId) {
		List<String> folders = entityManager.createQuery("select f.path from RequirementFolder f where f.project.id = :id order by f.path", String.class)
			.setParameter("id", projectId).getResultList();
		List<Object> requirements = new ArrayList<>();
		entityManager.createQuery("select r from Requirement r where r.folder.project.id = :id order by r.id", Requirement.class)
			.setParameter("id", projectId).getResultList()
			.forEach(r -> requirements.add(row("id", r.getId(), "path", r.getPath(), "reference", r.getReference(),
				"description", r.getDescription(), "criticality", r.getCriticality(), "category", r.getCategory(),
				"status", r.getStatus(), "testFigures", List.of(r.getLinkedTestCases(), r.getWrittenTestCases(),
					r.getExecutedTestCases(), r.getPassedTestCases()),
				"customFields", entityManager.createQuery("select v from CustomFieldValue v where v.requirement = :r", CustomFieldValue.class)
					.setParameter("r", r).getResultStream().collect(Collectors.toMap(v -> v.getCustomField().getCode(), v -> String.valueOf(v.getValue()))),
				"syncExtenders", entityManager.createQuery("select e from RequirementSyncExtender e where e.requirement = :r", RequirementSyncExtender.class)
					.setParameter("r", r).getResultStream().map(e -> row("synchronisation", e.getRemoteSynchronisation().getId(),
						"remoteKey", e.getRemoteReqId(), "url", e.getRemoteUrl(), "remoteLastUpdated", e.getRemoteLastUpdated(),
						"perimeterStatus", e.getRemotePerimeterStatus())).collect(Collectors.toList()))));
		return row("folders", folders, "requirements", requirements);
	}

	/** Alternating keys and values, in order; values may be null. */
	private static Map<String, Object> row(Object... keysAndValues) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			row.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return row;
	}

	private static Object extenders(EntityManager entityManager, Long synchronisationId) {
		Map<String, Object> result = new LinkedHashMap<>();
		entityManager.createQuery("select e.remoteReqId, e.remoteLastUpdated from RequirementSyncExtender e "
				+ "where e.remoteSynchronisation.id = :id order by e.remoteReqId", Object[].class)
			.setParameter("id", synchronisationId)
			.getResultList()
			.forEach(row -> result.put((String) row[0], row[1]));
		return row("synchronisation", synchronisationId, "remoteLastUpdatedByKey", result);
	}
}
