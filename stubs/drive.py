# Stand-in for the document drive that DriveApiConnector calls; not the real drive.
import json, os, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote

docs = {}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(code)
        if body is not None:
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        if self.headers.get("Transfer-Encoding") != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        data = b""
        while size := int(self.rfile.readline(), 16):
            data += self.rfile.read(size)
            self.rfile.readline()
        self.rfile.readline()
        return data

    def do_POST(self):
        url = urlsplit(self.path)
        if url.path == "/documents":
            data = self.body()
            doc = {"documentId": "document:" + str(uuid.uuid4()),
                   "name": parse_qs(url.query).get("name", [""])[0],
                   "mimeType": self.headers.get("Content-Type", "application/octet-stream"),
                   "size": len(data)}
            docs[doc["documentId"]] = dict(doc, data=data, itemId=None)
            return self.reply(201, doc)
        if url.path == "/attachments":
            req = json.loads(self.body())
            ids = req["documentIds"]
            for i in ids:
                if i not in docs:
                    return self.reply(404, {"error": "Unknown document " + i})
            out = []
            for i in ids:
                docs[i]["itemId"] = req.get("itemId")
                out.append({k: docs[i][k] for k in ("documentId", "name", "mimeType", "size")})
            return self.reply(200, out)
        self.reply(404, {"error": "Not found"})

    def do_DELETE(self):
        url = urlsplit(self.path)
        if url.path.startswith("/documents/"):
            i = unquote(url.path[len("/documents/"):])
            if docs.pop(i, None) is None:
                return self.reply(404, {"error": "Unknown document " + i})
            return self.reply(204)
        self.reply(404, {"error": "Not found"})

    def log_message(self, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("DRIVE_PORT", "8091"))), Handler).serve_forever()
