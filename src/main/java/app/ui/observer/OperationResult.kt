/*
 * Exposes a success flag and an error message for a result value.
 */
package app.ui.observer

interface OperationResult {
    val errorMessage: String
    val isSuccess: Boolean
}
