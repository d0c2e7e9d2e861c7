# Stand-in for the DeepL API (/v2/translate) used by deepl-java; not a translator.
# The client POSTs form-encoded: text=... (repeated), target_lang, show_billed_characters=1, tag_handling...
import json, os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if not self.headers.get("Authorization", "").startswith("DeepL-Auth-Key "):
            return self.reply(403, {"message": "Authorization failure: missing auth key"})
        if self.path.split("?")[0] != "/v2/translate":
            return self.reply(404, {"message": "Not found"})
        n = int(self.headers.get("Content-Length") or 0)
        form = parse_qs(self.rfile.read(n).decode(), keep_blank_values=True)
        target = form.get("target_lang", [""])[0].upper()
        self.reply(200, {"translations": [
            {"detected_source_language": "EN", "text": "[%s] %s" % (target, t), "billed_characters": len(t)}
            for t in form.get("text", [])]})

    def log_message(self, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("DEEPL_PORT", "8092"))), Handler).serve_forever()
