# AWK~Plus: awk's built-in functions, on the Java runtime

function length(a:Object*) { return BiBase.length(a) }

function substr(s, m, n:Object*) {
	return RunHelper.substr(s "", m, length(n) ? n[0] : length(s) + 1)
}

function index(s, t) { return RunHelper.indexOf(s "", t "") }

function split(a:Object*) { return BiBase.split(a) }

function match(s, r) { return BiBase.match(s, r) }

function sprintf(a:Object*) { return BiIO._sprintf(a) }

function tolower(s) { return (s "").toLowerCase() }

function toupper(s) { return (s "").toUpperCase() }

function sin(x) { return BiBase.sin(x + 0) }

function cos(x) { return BiBase.cos(x + 0) }

function atan2(y, x) { return BiBase.atan2(y + 0, x + 0) }

function exp(x) { return BiBase.exp(x + 0) }

function log(x) { return BiBase.log(x + 0) }

function sqrt(x) { return BiBase.sqrt(x + 0) }

function abs(x) { return BiBase.abs(x + 0) }

function rand() { return BiBase.rand() }

function srand(a:Object*) { return BiBase.srand(a) }

function systime() { return int(BiBase.systime()) }

function strftime(a:Object*) { return BiBase.strftime(a) }

function asort(a:Object*) { return BiBase.asort(a) }

function asorti(a:Object*) { return BiBase.asorti(a) }

function close(a:Object*) { BiIO.close(a); return 0 }

function fflush(a:Object*) { return BiIO.fflush(a) }

function system(cmd) { return BiBase.system(cmd "") }
