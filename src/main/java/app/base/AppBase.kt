/*
 * Declares an empty open base class that adds no state or behavior.
 */
package app.base

open class AppBase
{
}
