package app.ui.observer

interface OperationResult {
    val errorMessage: String
    fun isSuccess(): Boolean
}
