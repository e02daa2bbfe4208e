# Helpers shared by start.sh and kafka.sh, which source this file after setting LOGS.

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_for() { # seconds name command...
  local i n="$1" name="$2"
  shift 2
  for ((i = 0; i < n; i++)); do
    "$@" && return 0
    sleep 1
  done
  echo "$name did not come up; see $LOGS" >&2
  return 1
}
