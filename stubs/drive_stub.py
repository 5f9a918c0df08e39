#!/usr/bin/env python3
"""A stand-in for Google Drive v3 and its token endpoint, for running and testing here.

It is not Google's service: sign-in is not rebuilt (the JWT assertion's signature is not checked),
and the files live in memory until it stops. It serves only the calls the program makes: the token,
list, create, resumable upload, update (trashed), delete, and the batch of permission requests.
Start: python3 stubs/drive_stub.py PORT
"""
import gzip
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

FILES = {}
TOKENS = set()
UPLOADS = {}
FOLDER = "application/vnd.google-apps.folder"


def log(line):
    print(line, flush=True)


def as_json(status, value):
    return status, {"Content-Type": "application/json; charset=UTF-8"}, json.dumps(value).encode()


def error(status, message):
    return as_json(status, {"error": {"code": status, "message": message}})


def new_file(meta, size=None):
    file = {"kind": "drive#file", "id": secrets.token_hex(12), "name": meta.get("name", "Untitled"),
            "mimeType": meta.get("mimeType", "application/octet-stream"), "parents": meta.get("parents", []),
            "trashed": False, "permissions": []}
    if size is not None:
        file["size"] = str(size)
    FILES[file["id"]] = file
    return file


def token(body):
    form = parse_qs(body.decode())
    if form.get("grant_type") != ["urn:ietf:params:oauth:grant-type:jwt-bearer"] or not form.get("assertion"):
        return as_json(400, {"error": "invalid_grant"})
    value = secrets.token_urlsafe(24)
    TOKENS.add(value)
    log("token given")
    return as_json(200, {"access_token": value, "token_type": "Bearer", "expires_in": 3600})


def upload(method, query, headers, body, base):
    if method == "POST":
        upload_id = secrets.token_hex(8)
        UPLOADS[upload_id] = {"meta": json.loads(body or b"{}"), "data": bytearray(),
                              "type": headers.get("x-upload-content-type")}
        return 200, {"Location": base + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + upload_id}, b""
    session = UPLOADS.get(query.get("upload_id", [""])[0])
    if session is None:
        return error(404, "No such upload session")
    # Content-Range: "bytes FIRST-LAST/TOTAL", "bytes FIRST-LAST/*" or "bytes */TOTAL".
    span, total = headers.get("content-range", "bytes */*")[len("bytes "):].split("/")
    if span != "*":
        session["data"] += body
    received = len(session["data"])
    if total == "*" or received < int(total):
        return 308, {"Range": "bytes=0-%d" % (received - 1)} if received else {}, b""
    del UPLOADS[query["upload_id"][0]]
    meta = session["meta"]
    meta.setdefault("mimeType", session["type"] or "application/octet-stream")
    file = new_file(meta, received)
    log("uploaded %s (%d bytes) into %s" % (file["name"], received, ",".join(file["parents"])))
    return as_json(200, file)


def drive(method, parts, headers, body):
    if method == "GET" and not parts:
        return as_json(200, {"kind": "drive#fileList", "files": [
            {key: f[key] for key in ("kind", "id", "name", "mimeType", "parents", "trashed")} for f in FILES.values()]})
    if method == "POST" and not parts:
        file = new_file(json.loads(body or b"{}"))
        log(("folder" if file["mimeType"] == FOLDER else "file") + " created: " + file["name"])
        return as_json(200, file)
    file = FILES.get(parts[0])
    if file is None:
        return error(404, "File not found: " + parts[0])
    if method == "DELETE" and len(parts) == 1:
        del FILES[parts[0]]
        log("deleted " + file["name"])
        return 204, {}, b""
    if method == "PATCH" and len(parts) == 1:
        if json.loads(body or b"{}").get("trashed"):
            file["trashed"] = True
            log("trashed " + file["name"])
        return as_json(200, file)
    if method == "POST" and parts[1:] == ["permissions"]:
        permission = dict(json.loads(body or b"{}"), kind="drive#permission", id=secrets.token_hex(6))
        file["permissions"].append(permission)
        log("permission %s given on %s to %s" % (permission.get("role"), file["name"], permission.get("emailAddress")))
        return as_json(200, permission)
    return error(404, "Not served by the stand-in")


def batch(headers, body, base):
    boundary = headers["content-type"].split("boundary=")[1].strip('"').encode()
    answers = []
    for part in body.split(b"--" + boundary)[1:]:
        if part.startswith(b"--"):
            break
        inner = part.split(b"\r\n\r\n", 1)[1]
        head, inner_body = (inner.split(b"\r\n\r\n", 1) + [b""])[:2]
        lines = head.decode().split("\r\n")
        method, url = lines[0].split(" ")[:2]
        inner_headers = {k.strip().lower(): v.strip() for k, v in (l.split(":", 1) for l in lines[1:] if ":" in l)}
        status, out_headers, out_body = route(method, url, inner_headers, inner_body.rstrip(b"\r\n"), base)
        answer = "HTTP/1.1 %d %s\r\n" % (status, "OK" if status < 300 else "Error")
        answer += "".join("%s: %s\r\n" % item for item in out_headers.items())
        answers.append(b"Content-Type: application/http\r\n\r\n" + answer.encode()
                       + b"Content-Length: %d\r\n\r\n" % len(out_body) + out_body + b"\r\n")
    reply_boundary = "batch_" + secrets.token_hex(8)
    out = b"".join(b"--" + reply_boundary.encode() + b"\r\n" + a for a in answers) + b"--" + reply_boundary.encode() + b"--\r\n"
    return 200, {"Content-Type": "multipart/mixed; boundary=" + reply_boundary}, out


def route(method, url, headers, body, base):
    split = urlsplit(url)
    path, query = split.path, parse_qs(split.query)
    if method == "POST" and path == "/token":
        return token(body)
    if method == "POST" and path == "/batch/drive/v3":
        return batch(headers, body, base)
    auth = headers.get("authorization", "")
    if not (auth.startswith("Bearer ") and auth[len("Bearer "):] in TOKENS):
        return error(401, "Request had invalid authentication credentials.")
    if method == "POST" and headers.get("x-http-method-override"):
        method = headers["x-http-method-override"].upper()
    if path == "/upload/drive/v3/files" and query.get("uploadType") == ["resumable"]:
        return upload(method, query, headers, body, base)
    if path.startswith("/drive/v3/files"):
        return drive(method, [p for p in path[len("/drive/v3/files"):].split("/") if p], headers, body)
    return error(404, "Not served by the stand-in")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            body = b""
            size = int(self.rfile.readline().split(b";")[0], 16)
            while size:
                body += self.rfile.read(size + 2)[:size]
                size = int(self.rfile.readline().split(b";")[0], 16)
            self.rfile.readline()
        else:
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.headers.get("Content-Encoding", "").lower() == "gzip":
            body = gzip.decompress(body)
        return body

    def answer(self):
        headers = {k.lower(): v for k, v in self.headers.items()}
        base = "http://" + self.headers.get("Host", "localhost")
        status, out_headers, out_body = route(self.command, self.path, headers, self.read_body(), base)
        self.send_response(status)
        for name, value in out_headers.items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(out_body)))
        self.end_headers()
        self.wfile.write(out_body)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = answer

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1])
    log("Drive stand-in on http://localhost:%d/" % port)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
