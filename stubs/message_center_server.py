#!/usr/bin/env python3
"""Stand-in for the marketer's message-center server, which can't be had here.

Serves the library's protocol on 127.0.0.1 from a messages file, Python standard library only:
  GET  /K/messages?di=D&usr=U&mc=NAME       the messages for that device or user (mc ORCL_RI_ALL: all centers)
  GET  /K/rich/ID                           a message's rich_html
  GET  /K/messages/status?di=D&usr=U&messageIds=a,b   the read statuses posted for those messages
  POST /K/messages/status  (mi, di, usr, rst)         keeps a read status in memory
  POST /K/engagements/display|open  (payload)         prints the engagement event
A refused request gets a JSON body {"status": "reason"}; an unknown key K gets 401.

  python3 stubs/message_center_server.py --port 8765 --api-key demo-key [--interval-minutes 60] stubs/messages.json
"""
import argparse
import datetime
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

FIELDS = ("id", "subject", "message", "message_center_name", "icon_url", "richmessage_url", "deeplink_url",
          "sent_ts", "expiry_ts", "custom_key_value_pairs")


def iso(moment):
    return moment.strftime("%Y-%m-%dT%H:%M:%SZ")


class Handler(BaseHTTPRequestHandler):

    def answer(self, code, body, content_type="application/json"):
        data = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def refuse(self, code, reason):
        self.answer(code, json.dumps({"status": reason}))

    def route(self):
        """The path below the API key and the parameters, or None after refusing the request."""
        url = urlsplit(self.path)
        parts = url.path.strip("/").split("/", 1)
        if parts[0] != self.server.api_key:
            self.refuse(401, "Unknown API key")
            return None, None
        params = parse_qs(url.query)
        if self.command == "POST":
            length = int(self.headers.get("Content-Length") or 0)
            params.update(parse_qs(self.rfile.read(length).decode("utf-8")))
        return (parts[1] if len(parts) > 1 else ""), {key: values[0] for key, values in params.items()}

    def recipient(self, params):
        return params.get("usr") or params.get("di")

    def do_GET(self):
        path, params = self.route()
        if path is None:
            return
        if path == "messages":
            self.messages(params)
        elif path == "messages/status":
            statuses = self.server.statuses.get(self.recipient(params), {})
            ids = [i for i in params.get("messageIds", "").split(",") if i in statuses]
            self.answer(200, json.dumps([{"messageId": i, "status": statuses[i][0], "modifiedDt": statuses[i][1]}
                                         for i in ids]))
        elif path.startswith("rich/"):
            message = self.server.messages.get(path[len("rich/"):])
            if message is None or not message.get("rich_html"):
                self.refuse(404, "No rich content for this message")
            else:
                self.answer(200, message["rich_html"], "text/html")
        else:
            self.refuse(404, "Not found")

    def messages(self, params):
        if not params.get("di"):
            self.refuse(400, "Missing device id")
            return
        user, center = params.get("usr"), params.get("mc")
        statuses = self.server.statuses.get(self.recipient(params), {})
        base = "http://127.0.0.1:%d/%s" % (self.server.server_port, self.server.api_key)
        answered = []
        for message in self.server.messages.values():
            if message.get("user_id") and message["user_id"] != user:
                continue
            if center != "ORCL_RI_ALL" and message.get("message_center_name") != center:
                continue
            item = {field: message.get(field) for field in FIELDS}
            item["device_id"] = params["di"]
            if user:
                item["user_id"] = user
            if message.get("rich_html"):
                item["form_link"] = "%s/rich/%s" % (base, message["id"])
            item["read_status"], item["modified_ts"] = statuses.get(message["id"], ("U", None))
            answered.append(item)
        next_time = datetime.datetime.now(datetime.timezone.utc) + datetime.timedelta(minutes=self.server.interval)
        self.answer(200, json.dumps({"next_req_time": iso(next_time), "messages": answered}))

    def do_POST(self):
        path, params = self.route()
        if path is None:
            return
        if path == "messages/status":
            if params.get("mi") not in self.server.messages or params.get("rst") not in ("R", "U"):
                self.refuse(400, "Unknown message or read status")
                return
            modified = iso(datetime.datetime.now(datetime.timezone.utc))
            self.server.statuses.setdefault(self.recipient(params), {})[params["mi"]] = (params["rst"], modified)
            print("read status: message %s is %s for %s" % (params["mi"], params["rst"], self.recipient(params)),
                  flush=True)
            self.answer(200, "")
        elif path in ("engagements/display", "engagements/open"):
            try:
                payload = json.loads(params.get("payload", ""))
            except ValueError:
                self.refuse(400, "Invalid payload")
                return
            print("%s engagement: %s" % (path.split("/")[1], json.dumps(payload)), flush=True)
            self.answer(200, "")
        else:
            self.refuse(404, "Not found")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--api-key", required=True)
    parser.add_argument("--interval-minutes", type=int, default=60)
    parser.add_argument("messages_file")
    args = parser.parse_args()
    with open(args.messages_file, encoding="utf-8") as f:
        messages = json.load(f)["messages"]
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.api_key, server.interval = args.api_key, args.interval_minutes
    server.messages = {message["id"]: message for message in messages}
    server.statuses = {}
    print("message-center stand-in serving %d messages on http://127.0.0.1:%d" % (len(messages), args.port),
          flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
