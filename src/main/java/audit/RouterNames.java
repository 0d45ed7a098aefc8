/*
 * Names under /user/ of the three database writer routers that Audit creates.
 */
package audit;

public enum RouterNames {
    WRITE_TO_AUDIT_DB_ROUTER,
    WRITE_TO_ERROR_DB_ROUTER,
    WRITE_TO_DEAD_DB_ROUTER
}
