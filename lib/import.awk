# AWK~Plus: the runtime classes that predefJ.awk calls
import plus.BiBase
import plus.BiIO
import plus.runtime.RegExp
import plus.runtime.RunHelper
