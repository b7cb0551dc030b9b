/*
 * Holds one SqlitePersistence and nothing else.
 */
package migration

import local.SqlitePersistence

class OverlayMigration(val persistence: SqlitePersistence)
