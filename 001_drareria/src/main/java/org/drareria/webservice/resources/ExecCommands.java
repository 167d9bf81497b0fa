/*
 * Names of the transaction and export commands that the get_exec_commands admin request lists.
 */
package org.drareria.webservice.resources;

public enum ExecCommands {

    startTransaction,
    updateTransaction,
    finishTransaction,
    exportData
}
