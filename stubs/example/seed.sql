-- Stand-in host data for the example and the tests: one project with its requirement categories, the
-- GitLab stand-in as server 10 with its token, a custom field bound to requirements, one synchronisation of
-- each hierarchy and the callback URL. MERGE makes the script safe to run again. Ids below 1000 are free for scripts.
MERGE INTO PROJECT (ID, NAME, PROJECT_TYPE) KEY (ID) VALUES (1, 'Shop', 'P');
MERGE INTO REQUIREMENT_CATEGORY (PROJECT_ID, CODE) KEY (PROJECT_ID, CODE) VALUES
  (1, 'CAT_FUNCTIONAL'), (1, 'CAT_NON_FUNCTIONAL'), (1, 'CAT_SECURITY');
MERGE INTO BUGTRACKER (ID, NAME, URL, KIND) KEY (ID) VALUES (10, 'GitLab', 'http://127.0.0.1:8929', 'gitlab.bugtracker');
MERGE INTO STORED_CREDENTIALS (SERVER_ID, TOKEN) KEY (SERVER_ID) VALUES (10, 'test-token');
MERGE INTO CUSTOM_FIELD (ID, CODE, NAME) KEY (ID) VALUES (20, 'GL_AUTHOR', 'GitLab author');
MERGE INTO CUSTOM_FIELD_BINDING (ID, CF_ID, BOUND_PROJECT_ID, BOUND_ENTITY) KEY (ID) VALUES (21, 20, 1, 'REQUIREMENT_VERSION');
MERGE INTO REMOTE_SYNCHRONISATION (ID, NAME, KIND, OPTIONS, SELECT_TYPE, SELECT_VALUE, SYNC_ENABLE, SERVER_ID, PROJECT_ID)
  KEY (ID) VALUES
  (30, 'Shop issues', 'squash.tm.plugin.xsquash4gitlab',
   '{"synchronisationPath":"GitLab/shop","perimeter":"acme/shop","hierarchy":"MILESTONE","filterValues":[{"id":"STATE","type":"string","stringValues":["opened"],"operation":"EQUALS"}]}',
   'FILTER', NULL, TRUE, 10, 1),
  (31, 'Acme bugs board', 'squash.tm.plugin.xsquash4gitlab',
   '{"synchronisationPath":"GitLab/bugs","perimeter":"acme","hierarchy":"TREE","filterValues":[]}',
   'BOARD', 'gid://gitlab/Board/40', TRUE, 10, 1),
  (32, 'Shop sprints', 'squash.tm.plugin.xsquash4gitlab',
   '{"synchronisationPath":"GitLab/sprints","perimeter":"acme/shop","hierarchy":"ITERATION","filterValues":[{"id":"LABEL","type":"multi-string","stringValues":["bug","doing"],"operation":"AT_LEAST_ONE"}]}',
   'FILTER', NULL, TRUE, 10, 1),
  (33, 'API', 'squash.tm.plugin.xsquash4gitlab',
   '{"synchronisationPath":"GitLab/api","perimeter":"acme/sub/api","hierarchy":"FLAT","filterValues":[]}',
   'FILTER', NULL, TRUE, 10, 1);
MERGE INTO CORE_CONFIG (STR_KEY, STR_VALUE) KEY (STR_KEY) VALUES ('callbackurl', 'http://localhost:8080/tm');
