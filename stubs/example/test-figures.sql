-- Stand-in host test figures for the example, to run after a sync: the requirements of GitLab issue acme/shop#1 have two linked
-- test cases, both written, both executed, one passed; those of acme/sub/api#1 have one, written, not executed.
UPDATE REQUIREMENT SET LINKED_TEST_CASES = 2, WRITTEN_TEST_CASES = 2, EXECUTED_TEST_CASES = 2, PASSED_TEST_CASES = 1
  WHERE REFERENCE = 'acme/shop#1';
UPDATE REQUIREMENT SET LINKED_TEST_CASES = 1, WRITTEN_TEST_CASES = 1, EXECUTED_TEST_CASES = 0, PASSED_TEST_CASES = 0
  WHERE REFERENCE = 'acme/sub/api#1';
