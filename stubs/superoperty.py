# Stand-in for the settings service "superoperty"; not the real service.
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] == "/settings/news.deletionDelay":
            code, data = 200, os.environ.get("DELETION_DELAY", "P30D").encode()
        else:
            code, data = 404, b"Not found"
        self.send_response(code)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("SUPEROPERTY_PORT", "8093"))), Handler).serve_forever()
