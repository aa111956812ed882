// Stand-in for a GitLab server: serves POST /api/graphql on a loopback port with graphql-java over the
// plug-in's schema subset (graphql/gitlab/schema.sdl), computed from a JSON data file read on each
// request; notes written by the mutations are stored back in that file. The file format is in README.md.
package standin.gitlab;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.GraphqlErrorException;
import graphql.language.StringValue;
import graphql.schema.Coercing;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.GraphQLCodeRegistry;
import graphql.schema.GraphQLScalarType;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

public final class GitLabStandIn {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final int DEFAULT_MAX_PAGE_SIZE = 100;

	private final Path dataFile;
	private final HttpServer server;
	private final GraphQL graphQL;
	private ObjectNode data;

	private GitLabStandIn(Path dataFile, int port) throws IOException {
		this.dataFile = dataFile;
		this.graphQL = GraphQL.newGraphQL(buildSchema()).build();
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/api/graphql", this::handle);
	}

	/** Starts the server on the loopback address; port 0 takes a free port. */
	public static GitLabStandIn start(Path dataFile, int port) throws IOException {
		GitLabStandIn standIn = new GitLabStandIn(dataFile, port);
		standIn.server.start();
		return standIn;
	}

	public String getUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** {@code --port N --data FILE} */
	public static void main(String[] args) throws IOException {
		Map<String, String> options = new LinkedHashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		GitLabStandIn standIn = start(Paths.get(options.getOrDefault("--data", "gitlab-data.json")),
			Integer.parseInt(options.getOrDefault("--port", "8929")));
		System.out.println("GitLab stand-in listening on " + standIn.getUrl());
	}

	// ------------------------------------------------------------------ HTTP

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				reply(exchange, 405, Map.of("message", "405 Method Not Allowed"));
				return;
			}
			data = (ObjectNode) JSON.readTree(dataFile.toFile());
			String authorization = Objects.toString(exchange.getRequestHeaders().getFirst("Authorization"), "");
			// A request gets 401 here unless it carries a Bearer token listed under tokens in the
			// data file, whereas GitLab answers anonymous GraphQL queries for public data.
			if (!authorization.startsWith("Bearer ") || !textValues(data.path("tokens")).contains(authorization.substring(7))) {
				reply(exchange, 401, Map.of("message", "401 Unauthorized"));
				return;
			}
			JsonNode request;
			try (InputStream body = exchange.getRequestBody()) {
				request = JSON.readTree(body);
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> variables = request.hasNonNull("variables")
				? JSON.convertValue(request.get("variables"), Map.class) : Collections.emptyMap();
			ExecutionResult result = graphQL.execute(ExecutionInput.newExecutionInput()
				.query(request.path("query").asText())
				.operationName(request.path("operationName").asText(null))
				.variables(variables)
				.build());
			reply(exchange, 200, result.toSpecification());
		} finally {
			exchange.close();
		}
	}

	private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = JSON.writeValueAsBytes(body);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	// ---------------------------------------------------------------- schema

	private GraphQLSchema buildSchema() throws IOException {
		String sdl;
		try (InputStream in = GitLabStandIn.class.getResourceAsStream("/graphql/gitlab/schema.sdl")) {
			sdl = new String(Objects.requireNonNull(in, "schema.sdl not on the class path").readAllBytes(), StandardCharsets.UTF_8);
		}
		DataFetcher<Object> value = env -> unwrap(((Map<?, ?>) env.getSource()).get(env.getField().getName()));
		DataFetcher<Object> paged = env -> page((List<?>) value.get(env), env);
		// Every member resolves to the ProjectMember type here, also under groupMembers, where
		// GitLab returns GroupMember objects.
		RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring()
			.codeRegistry(GraphQLCodeRegistry.newCodeRegistry().defaultDataFetcher(env -> value))
			.type("Query", t -> t
				.dataFetcher("project", env -> find("projects", "fullPath", env.getArgument("fullPath")).map(this::project).orElse(null))
				.dataFetcher("group", env -> find("groups", "fullPath", env.getArgument("fullPath")).map(this::group).orElse(null))
				.dataFetcher("issue", env -> findIssue(env.getArgument("id")).map(this::issue).orElse(null))
				.dataFetcher("boardList", env -> findBoardList(env.getArgument("id")).orElse(null)))
			.type("Mutation", t -> t
				.dataFetcher("createNote", this::createNote)
				.dataFetcher("updateNote", this::updateNote))
			.scalar(textScalar("Time"))
			.scalar(textScalar("Date"))
			.scalar(textScalar("NoteID"))
			.type("MemberInterface", t -> t.typeResolver(env -> env.getSchema().getObjectType("ProjectMember")))
			.type("Project", t -> pagedFields(t, paged, "projectMembers", "labels", "milestones", "iterations", "boards")
				.dataFetcher("board", this::board)
				.dataFetcher("issues", env -> page(filter(unwrap(((Map<?, ?>) env.getSource()).get("_issues")), env.getArguments()), env)))
			.type("Group", t -> pagedFields(t, paged, "descendantGroups", "groupMembers", "labels", "milestones", "iterations", "epics", "boards")
				.dataFetcher("board", this::board)
				.dataFetcher("issues", env -> page(filter(unwrap(((Map<?, ?>) env.getSource())
					.get(Boolean.TRUE.equals(env.getArgument("includeSubgroups")) ? "_issues" : "_directIssues")), env.getArguments()), env)))
			// a board's lists come whole, as the plug-in reads them in one request
			.type("Board", t -> pagedFields(t, paged, "labels").dataFetcher("lists", env -> Map.of("nodes", value.get(env))))
			.type("BoardList", t -> t.dataFetcher("issues", env -> page(filter(value.get(env), env.getArgument("filters")), env)))
			.type("Issue", t -> pagedFields(t, paged, "labels", "assignees", "notes"))
			.build();
		return new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(sdl), wiring);
	}

	/** Time, Date and NoteID travel as their text. */
	private static GraphQLScalarType textScalar(String name) {
		return GraphQLScalarType.newScalar().name(name).coercing(new Coercing<Object, String>() {
			@Override
			public String serialize(Object value) {
				return value.toString();
			}

			@Override
			public Object parseValue(Object input) {
				return input.toString();
			}

			@Override
			public Object parseLiteral(Object input) {
				return ((StringValue) input).getValue();
			}
		}).build();
	}

	private static graphql.schema.idl.TypeRuntimeWiring.Builder pagedFields(
		graphql.schema.idl.TypeRuntimeWiring.Builder type, DataFetcher<Object> paged, String... fields) {
		for (String field : fields) {
			type.dataFetcher(field, paged);
		}
		return type;
	}

	private static Object unwrap(Object value) {
		return value instanceof Supplier ? ((Supplier<?>) value).get() : value;
	}

	/** A connection page: {@code first} is capped at the data file's maxPageSize, cursors are positions. */
	private Map<String, Object> page(List<?> items, DataFetchingEnvironment env) {
		int maxPageSize = data.path("maxPageSize").asInt(DEFAULT_MAX_PAGE_SIZE);
		Integer first = env.getArgument("first");
		String after = env.getArgument("after");
		// Cursors here are plain positions written as decimal text, such as "20", whereas GitLab
		// hands out opaque encoded cursor strings.
		int start = after == null ? 0 : Math.min(Integer.parseInt(after), items.size());
		int end = Math.min(items.size(), start + (first == null ? maxPageSize : Math.min(first, maxPageSize)));
		Map<String, Object> pageInfo = new LinkedHashMap<>();
		pageInfo.put("hasNextPage", end < items.size());
		pageInfo.put("endCursor", end > start ? String.valueOf(end) : null);
		Map<String, Object> connection = new LinkedHashMap<>();
		connection.put("nodes", items.subList(start, end));
		connection.put("pageInfo", pageInfo);
		return connection;
	}

	// ------------------------------------------------------------ data access

	private Stream<ObjectNode> all(String kind) {
		return StreamSupport.stream(data.path(kind).spliterator(), false).map(ObjectNode.class::cast);
	}

	private Optional<ObjectNode> find(String kind, String field, Object value) {
		return all(kind).filter(node -> node.path(field).asText().equals(String.valueOf(value))).findFirst();
	}

	private static List<String> textValues(JsonNode array) {
		return StreamSupport.stream(array.spliterator(), false).map(JsonNode::asText).collect(Collectors.toList());
	}

	private static String gid(String type, JsonNode id) {
		return "gid://gitlab/" + type + "/" + id.asText();
	}

	/** The numeric part of a global id, or the value itself when it is already a number. */
	private static String idOf(Object globalId) {
		String text = String.valueOf(globalId);
		// Plain numbers are accepted as ids here, whereas GitLab rejects an ID argument that is
		// not a global id.
		return text.substring(text.lastIndexOf('/') + 1);
	}

	private static String parentPath(String fullPath) {
		int slash = fullPath.lastIndexOf('/');
		return slash < 0 ? null : fullPath.substring(0, slash);
	}

	private Stream<ObjectNode> ancestorGroups(String fullPath) {
		return all("groups").filter(g -> fullPath.startsWith(g.path("fullPath").asText() + "/"));
	}

	private Stream<ObjectNode> groupsUnder(String fullPath) {
		return all("groups").filter(g -> g.path("fullPath").asText().startsWith(fullPath + "/"));
	}

	private Stream<ObjectNode> ownedBy(String kind, Stream<ObjectNode> owners) {
		return owners.flatMap(owner -> StreamSupport.stream(owner.path(kind).spliterator(), false)).map(ObjectNode.class::cast);
	}

	private Stream<ObjectNode> owners() {
		return Stream.concat(all("groups"), all("projects"));
	}

	private Optional<ObjectNode> findOwned(String kind, Object globalId) {
		return ownedBy(kind, owners()).filter(node -> node.path("id").asText().equals(idOf(globalId))).findFirst();
	}

	// --------------------------------------------------------- output objects

	private Map<String, Object> project(ObjectNode node) {
		String fullPath = node.path("fullPath").asText();
		Map<String, Object> project = namespace("Project", node);
		project.put("group", (Supplier<Object>) () -> find("groups", "fullPath", parentPath(fullPath)).map(this::group).orElse(null));
		project.put("projectMembers", (Supplier<Object>) () -> members(node));
		project.put("iterations", (Supplier<Object>) () -> ownedBy("iterations", ancestorGroups(fullPath)).map(this::iteration).collect(Collectors.toList()));
		project.put("_issues", (Supplier<Object>) () -> issuesOf(Stream.of(node)));
		return project;
	}

	private Map<String, Object> group(ObjectNode node) {
		String fullPath = node.path("fullPath").asText();
		Map<String, Object> group = namespace("Group", node);
		group.put("descendantGroups", (Supplier<Object>) () -> groupsUnder(fullPath).map(this::group).collect(Collectors.toList()));
		group.put("groupMembers", (Supplier<Object>) () -> members(node));
		group.put("iterations", (Supplier<Object>) () -> ownedBy("iterations", Stream.of(node)).map(this::iteration).collect(Collectors.toList()));
		group.put("epics", (Supplier<Object>) () -> ownedBy("epics", Stream.of(node)).map(this::epic).collect(Collectors.toList()));
		group.put("_issues", (Supplier<Object>) () -> issuesOf(all("projects").filter(p -> p.path("fullPath").asText().startsWith(fullPath + "/"))));
		group.put("_directIssues", (Supplier<Object>) () -> issuesOf(all("projects").filter(p -> fullPath.equals(parentPath(p.path("fullPath").asText())))));
		return group;
	}

	/** What projects and groups share: id, path, labels, milestones, boards. */
	private Map<String, Object> namespace(String type, ObjectNode node) {
		String fullPath = node.path("fullPath").asText();
		Map<String, Object> namespace = new LinkedHashMap<>();
		namespace.put("id", gid(type, node.path("id")));
		namespace.put("path", fullPath.substring(fullPath.lastIndexOf('/') + 1));
		namespace.put("fullPath", fullPath);
		namespace.put("labels", (Supplier<Object>) () -> ownedBy("labels", Stream.of(node)).map(this::label).collect(Collectors.toList()));
		namespace.put("milestones", (Supplier<Object>) () -> ownedBy("milestones", Stream.of(node)).map(this::milestone).collect(Collectors.toList()));
		namespace.put("boards", (Supplier<Object>) () -> ownedBy("boards", Stream.of(node)).map(board -> board(board, namespace)).collect(Collectors.toList()));
		return namespace;
	}

	private List<Object> members(ObjectNode owner) {
		return textValues(owner.path("members")).stream().map(this::user)
			.map(user -> Map.<String, Object>of("user", user)).collect(Collectors.toList());
	}

	private Map<String, Object> user(String username) {
		if (username == null) {
			return null;
		}
		Map<String, Object> user = new LinkedHashMap<>();
		user.put("username", username);
		user.put("name", find("users", "username", username).map(u -> u.path("name").asText()).orElse(username));
		return user;
	}

	private Map<String, Object> label(ObjectNode node) {
		return Map.of("id", gid("Label", node.path("id")), "title", node.path("title").asText());
	}

	private Map<String, Object> labelByTitle(String title) {
		Map<String, Object> label = new LinkedHashMap<>();
		label.put("id", ownedBy("labels", owners()).filter(l -> l.path("title").asText().equals(title))
			.findFirst().map(l -> gid("Label", l.path("id"))).orElse(null));
		label.put("title", title);
		return label;
	}

	private Map<String, Object> milestone(ObjectNode node) {
		Map<String, Object> milestone = new LinkedHashMap<>();
		milestone.put("id", gid("Milestone", node.path("id")));
		milestone.put("title", node.path("title").asText());
		milestone.put("dueDate", node.path("dueDate").asText(null));
		milestone.put("expired", node.hasNonNull("dueDate") && LocalDate.parse(node.path("dueDate").asText()).isBefore(LocalDate.now()));
		return milestone;
	}

	private Map<String, Object> iteration(ObjectNode node) {
		Map<String, Object> iteration = new LinkedHashMap<>();
		iteration.put("id", gid("Iteration", node.path("id")));
		iteration.put("title", node.path("title").asText(null));
		return iteration;
	}

	private Map<String, Object> epic(ObjectNode node) {
		return Map.of("id", gid("Epic", node.path("id")), "title", node.path("title").asText());
	}

	/** Wildcard milestone and iteration ids of a board's scope, and their titles. */
	private static final Map<String, String> SCOPE_WILDCARDS = Map.of(
		"Milestone/0", "No Milestone", "Milestone/-1", "Any Milestone", "Milestone/-2", "Upcoming",
		"Milestone/-3", "Started", "Iteration/-4", "Current");

	private Object scopeReference(String type, JsonNode id) {
		if (id.isMissingNode() || id.isNull()) {
			return null;
		}
		String wildcard = SCOPE_WILDCARDS.get(type + "/" + id.asText());
		if (wildcard != null) {
			return Map.of("id", gid(type, id), "title", wildcard);
		}
		return findOwned(type.toLowerCase() + "s", id.asText()).map("Milestone".equals(type) ? this::milestone : this::iteration).orElse(null);
	}

	private Object board(DataFetchingEnvironment env) {
		Map<String, Object> owner = env.getSource();
		return ((List<?>) unwrap(owner.get("boards"))).stream().map(board -> (Map<?, ?>) board)
			.filter(board -> idOf(board.get("id")).equals(idOf(env.getArgument("id")))).findFirst().orElse(null);
	}

	private Map<String, Object> board(ObjectNode node, Map<String, Object> owner) {
		Map<String, Object> board = new LinkedHashMap<>();
		board.put("id", gid("Board", node.path("id")));
		board.put("name", node.path("name").asText());
		board.put("milestone", scopeReference("Milestone", node.path("milestoneId")));
		board.put("iteration", scopeReference("Iteration", node.path("iterationId")));
		board.put("labels", textValues(node.path("labels")).stream().map(this::labelByTitle).collect(Collectors.toList()));
		board.put("assignee", user(node.path("assignee").asText(null)));
		board.put("weight", node.hasNonNull("weight") ? node.path("weight").asInt() : null);
		board.put("lists", (Supplier<Object>) () -> ownedBy("lists", Stream.of(node)).map(list -> boardList(list, node, owner)).collect(Collectors.toList()));
		return board;
	}

	/**
	 * A label list holds the open issues with its label, the backlog list the open issues in no label
	 * list, the closed list the closed issues.
	 */
	private Map<String, Object> boardList(ObjectNode node, ObjectNode board, Map<String, Object> owner) {
		List<String> listLabels = ownedBy("lists", Stream.of(board)).map(list -> list.path("label").asText(null))
			.filter(Objects::nonNull).collect(Collectors.toList());
		String label = node.path("label").asText(null);
		String listType = node.path("listType").asText(label != null ? "label" : "backlog");
		Predicate<IssueRef> inList;
		if ("closed".equals(listType)) {
			inList = issue -> "closed".equals(issue.state());
		} else if (label != null) {
			inList = issue -> !"closed".equals(issue.state()) && issue.labels().contains(label);
		} else {
			inList = issue -> !"closed".equals(issue.state()) && Collections.disjoint(issue.labels(), listLabels);
		}
		Map<String, Object> list = new LinkedHashMap<>();
		list.put("id", gid("List", node.path("id")));
		list.put("issues", (Supplier<Object>) () -> ((List<?>) unwrap(owner.get("_issues"))).stream()
			.map(IssueRef.class::cast).filter(inList).collect(Collectors.toList()));
		return list;
	}

	@SuppressWarnings("unchecked")
	private Optional<Map<String, Object>> findBoardList(Object globalId) {
		return Stream.concat(all("groups").map(this::group), all("projects").map(this::project))
			.flatMap(namespace -> ((List<?>) unwrap(namespace.get("boards"))).stream())
			.flatMap(board -> ((List<?>) unwrap(((Map<?, ?>) board).get("lists"))).stream())
			.map(list -> (Map<String, Object>) list)
			.filter(list -> idOf(list.get("id")).equals(idOf(globalId)))
			.findFirst();
	}

	// ---------------------------------------------------------------- issues

	/** An issue of the data file with its project; GraphQL sees it through {@link #issue}. */
	private final class IssueRef extends LinkedHashMap<String, Object> {
		final ObjectNode node;
		final ObjectNode project;

		IssueRef(ObjectNode node, ObjectNode project) {
			this.node = node;
			this.project = project;
			putAll(issue(this));
		}

		String state() {
			return node.path("state").asText("opened");
		}

		List<String> labels() {
			return textValues(node.path("labels"));
		}

		Optional<ObjectNode> milestone() {
			return node.hasNonNull("milestoneId") ? findOwned("milestones", node.path("milestoneId").asText()) : Optional.empty();
		}

		Optional<ObjectNode> iteration() {
			return node.hasNonNull("iterationId") ? findOwned("iterations", node.path("iterationId").asText()) : Optional.empty();
		}
	}

	private List<IssueRef> issuesOf(Stream<ObjectNode> projects) {
		return projects.flatMap(project -> StreamSupport.stream(project.path("issues").spliterator(), false)
			.map(issue -> new IssueRef((ObjectNode) issue, project))).collect(Collectors.toList());
	}

	private Optional<IssueRef> findIssue(Object globalId) {
		return issuesOf(all("projects")).stream().filter(issue -> issue.node.path("id").asText().equals(idOf(globalId))).findFirst();
	}

	private Map<String, Object> issue(IssueRef ref) {
		ObjectNode node = ref.node;
		String webPath = "/" + ref.project.path("fullPath").asText() + "/-/issues/" + node.path("iid").asText();
		Map<String, Object> issue = new LinkedHashMap<>();
		issue.put("id", gid("Issue", node.path("id")));
		issue.put("iid", node.path("iid").asText());
		issue.put("title", node.path("title").asText());
		issue.put("webUrl", getUrl() + webPath);
		issue.put("webPath", webPath);
		issue.put("projectId", ref.project.path("id").asInt());
		// The description is only HTML-escaped and wrapped in one paragraph, whereas GitLab
		// renders its Markdown into descriptionHtml.
		issue.put("descriptionHtml", node.hasNonNull("description") ? "<p>" + escapeHtml(node.path("description").asText()) + "</p>" : null);
		issue.put("author", user(node.path("author").asText()));
		issue.put("createdAt", node.path("createdAt").asText());
		issue.put("updatedBy", user(node.path("updatedBy").asText(null)));
		issue.put("updatedAt", node.path("updatedAt").asText(node.path("createdAt").asText()));
		issue.put("milestone", (Supplier<Object>) () -> ref.milestone().map(this::milestone).orElse(null));
		issue.put("iteration", (Supplier<Object>) () -> ref.iteration().map(this::iteration).orElse(null));
		issue.put("labels", (Supplier<Object>) () -> ref.labels().stream().map(this::labelByTitle).collect(Collectors.toList()));
		issue.put("weight", node.hasNonNull("weight") ? node.path("weight").asInt() : null);
		issue.put("dueDate", node.path("dueDate").asText(null));
		issue.put("confidential", node.path("confidential").asBoolean(false));
		issue.put("discussionLocked", node.path("discussionLocked").asBoolean(false));
		issue.put("epic", (Supplier<Object>) () -> node.hasNonNull("epicId") ? findOwned("epics", node.path("epicId").asText()).map(this::epic).orElse(null) : null);
		issue.put("assignees", (Supplier<Object>) () -> textValues(node.path("assignees")).stream().map(this::user).collect(Collectors.toList()));
		issue.put("notes", (Supplier<Object>) () -> StreamSupport.stream(node.path("notes").spliterator(), false)
			.map(note -> Map.of("id", gid("Note", note.path("id")), "body", note.path("body").asText())).collect(Collectors.toList()));
		return issue;
	}

	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// --------------------------------------------------------------- filters

	private List<IssueRef> filter(Object issues, Map<String, Object> arguments) {
		@SuppressWarnings("unchecked")
		List<IssueRef> all = (List<IssueRef>) issues;
		if (arguments == null) {
			return all;
		}
		Predicate<IssueRef> matches = issue -> true;
		for (Map.Entry<String, Object> argument : arguments.entrySet()) {
			if ("not".equals(argument.getKey()) && argument.getValue() != null) {
				matches = matches.and(negated(argument.getValue()));
			} else {
				matches = matches.and(condition(argument.getKey(), argument.getValue()));
			}
		}
		return all.stream().filter(matches).collect(Collectors.toList());
	}

	/** A negated list value excludes the issues matching any one of its elements. */
	@SuppressWarnings("unchecked")
	private Predicate<IssueRef> negated(Object not) {
		Predicate<IssueRef> matches = issue -> true;
		for (Map.Entry<String, Object> argument : ((Map<String, Object>) not).entrySet()) {
			List<Object> values = argument.getValue() instanceof List ? (List<Object>) argument.getValue() : Collections.singletonList(argument.getValue());
			for (Object value : values) {
				if (value != null) {
					matches = matches.and(condition(argument.getKey(), argument.getValue() instanceof List ? List.of(value) : value).negate());
				}
			}
		}
		return matches;
	}

	/** One filter argument; null values and null list elements filter nothing. */
	@SuppressWarnings("unchecked")
	private Predicate<IssueRef> condition(String name, Object argument) {
		if (argument instanceof List) {
			argument = ((List<Object>) argument).stream().filter(Objects::nonNull).collect(Collectors.toList());
			if (((List<?>) argument).isEmpty()) {
				return issue -> true;
			}
		}
		if (argument == null) {
			return issue -> true;
		}
		Object value = argument;
		List<String> values = value instanceof List ? ((List<Object>) value).stream().map(String::valueOf).collect(Collectors.toList()) : List.of(String.valueOf(value));
		switch (name) {
			case "first":
			case "after":
			case "includeSubgroups":
				return issue -> true;
			case "search":
				String search = value.toString().toLowerCase();
				return issue -> (issue.node.path("title").asText() + "\n" + issue.node.path("description").asText("")).toLowerCase().contains(search);
			case "state":
				return issue -> "all".equals(value.toString()) || value.toString().equals(issue.state());
			case "assigneeUsernames":
			case "assigneeUsername":
				return issue -> textValues(issue.node.path("assignees")).containsAll(values);
			case "authorUsername":
				return issue -> values.contains(issue.node.path("author").asText());
			case "epicId":
				return issue -> wildcard(value, issue.node.hasNonNull("epicId"), () -> idOf(value).equals(issue.node.path("epicId").asText()));
			case "labelName":
				return issue -> issue.labels().containsAll(values);
			case "milestoneTitle":
				return issue -> issue.milestone().map(m -> values.contains(m.path("title").asText())).orElse(false);
			case "milestoneWildcardId":
				return issue -> issue.milestone().map(m -> "ANY".equals(value) || "STARTED".equals(value) && started(m)
					|| "UPCOMING".equals(value) && upcoming(m)).orElse("NONE".equals(value));
			case "iterationId":
				return issue -> issue.iteration().map(i -> values.stream().map(GitLabStandIn::idOf).anyMatch(i.path("id").asText()::equals)).orElse(false);
			case "iterationTitle":
				return issue -> issue.iteration().map(i -> value.equals(i.path("title").asText())).orElse(false);
			case "iterationWildcardId":
				return issue -> issue.iteration().map(i -> "ANY".equals(value) || "CURRENT".equals(value) && started(i)).orElse("NONE".equals(value));
			case "weight":
				return issue -> wildcard(value, issue.node.hasNonNull("weight"), () -> value.toString().equals(issue.node.path("weight").asText()));
			case "weightWildcardId":
				return issue -> wildcard(value, issue.node.hasNonNull("weight"), () -> false);
			default:
				// Any filter argument not named in this switch fails with an error here, whereas
				// GitLab accepts many more issue filter arguments.
				throw GraphqlErrorException.newErrorException().message("Unsupported filter " + name).build();
		}
	}

	/** The values None and Any match issues without or with the attribute; any other value is compared. */
	private static boolean wildcard(Object value, boolean present, Supplier<Boolean> equals) {
		if ("none".equalsIgnoreCase(value.toString())) {
			return !present;
		}
		if ("any".equalsIgnoreCase(value.toString())) {
			return present;
		}
		return present && equals.get();
	}

	/** Started: start date reached and due date not passed. */
	private static boolean started(JsonNode timebox) {
		LocalDate today = LocalDate.now();
		return timebox.hasNonNull("startDate") && !LocalDate.parse(timebox.path("startDate").asText()).isAfter(today)
			&& (!timebox.hasNonNull("dueDate") || !LocalDate.parse(timebox.path("dueDate").asText()).isBefore(today));
	}

	/** Upcoming: due in the future and not started yet. */
	private static boolean upcoming(JsonNode timebox) {
		LocalDate today = LocalDate.now();
		return timebox.hasNonNull("dueDate") && LocalDate.parse(timebox.path("dueDate").asText()).isAfter(today)
			&& (!timebox.hasNonNull("startDate") || LocalDate.parse(timebox.path("startDate").asText()).isAfter(today));
	}

	// ------------------------------------------------------------- mutations

	private Object createNote(DataFetchingEnvironment env) throws IOException {
		Map<String, Object> input = env.getArgument("input");
		// Only issues are looked up as the noteable here, whereas GitLab also takes other
		// noteables such as merge requests.
		IssueRef issue = findIssue(input.get("noteableId")).orElseThrow(GitLabStandIn::notFound);
		long id = 1 + ownedBy("notes", all("projects").flatMap(p -> StreamSupport.stream(p.path("issues").spliterator(), false)).map(ObjectNode.class::cast))
			.mapToLong(note -> note.path("id").asLong()).max().orElse(0);
		ObjectNode note = (issue.node.has("notes") ? (ArrayNode) issue.node.get("notes") : issue.node.putArray("notes")).addObject();
		note.put("id", id).put("body", String.valueOf(input.get("body")));
		return saved(note);
	}

	private Object updateNote(DataFetchingEnvironment env) throws IOException {
		Map<String, Object> input = env.getArgument("input");
		// Any listed token may change any note here, whereas GitLab refuses the edit to a user
		// without permission to update that note.
		ObjectNode note = ownedBy("notes", all("projects").flatMap(p -> StreamSupport.stream(p.path("issues").spliterator(), false)).map(ObjectNode.class::cast))
			.filter(n -> n.path("id").asText().equals(idOf(input.get("id")))).findFirst().orElseThrow(GitLabStandIn::notFound);
		if (input.get("body") != null) {
			note.put("body", String.valueOf(input.get("body")));
		}
		return saved(note);
	}

	private Map<String, Object> saved(ObjectNode note) throws IOException {
		JSON.writerWithDefaultPrettyPrinter().writeValue(dataFile.toFile(), data);
		return Map.of("note", Map.of("id", gid("Note", note.path("id")), "body", note.path("body").asText()), "errors", List.of());
	}

	private static GraphqlErrorException notFound() {
		return GraphqlErrorException.newErrorException()
			.message("The resource that you are attempting to access does not exist or you don't have permission to perform this action")
			.build();
	}
}
