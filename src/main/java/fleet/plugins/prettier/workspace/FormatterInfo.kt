/*
 * Pairs a formatter with a live flow of the project roots it covers.
 */
package fleet.plugins.prettier.workspace

import fleet.common.code.formatter.ProjectRootMatcher
import fleet.workspace.code.formatter.Formatter
import kotlinx.coroutines.flow.StateFlow

class FormatterInfo(val formatter: Formatter, val projectRootsMatcher: StateFlow<ProjectRootMatcher?>)
