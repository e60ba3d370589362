#!/usr/bin/env bash
mvn -q compile || exit 1
echo
BOT_TOKEN=1:a mvn -q exec:java -Dexec.mainClass=ExampleKt >target/server.log 2>&1 &
trap "kill $!" EXIT
init='auth_date=1&user=%7B%22id%22%3A42%7D&hash=460ff9215345cb1ce3255206f10fc41e630e4d307ea4c49b2b05f1b42cd5446d'
body="{\"initData\":\"$init\",\"data\":\"hi\"}"
url=localhost:8080/request
printf 12345 >target/file
passed=0 failed=0
check() { # status, text, curl arguments
    out=$(curl -s --retry 60 --retry-connrefused --retry-delay 1 -w " %{http_code}" "${@:3}")
    if [[ $out == *"$2"*" $1" ]]; then ((passed++)); else ((failed++)); echo "FAIL: $out"; fi
}
check 200 '42 hi null' --json "$body" $url
check 401 '' --json "${body/A42/A43}" $url
check 200 '42 hi 5' --form-string "data=$body" -F file=@target/file ${url}_multipart
check 400 '"code":400' --form-string "data=$body" ${url}_multipart
echo "$passed passed, $failed failed"
exit $failed
