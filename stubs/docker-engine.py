#!/usr/bin/env python3
"""Docker Engine stand-in: no engine runs here. It serves, on a loopback port, the two calls that the
plugins' docker client makes (docker-java, through the bmuschko tasks):

  POST /build                        reads the uploaded build context (a tar, maybe gzipped), derives
                                     the image ID from the bytes of its files and the build args, and
                                     streams the build back as the engine's classic builder does
  POST /images/<name>/tag?repo&tag   tags an image that it built; 404 for any other

It builds nothing and keeps its images in memory. Start: python3 stubs/docker-engine.py [port]
(default 2375; 0 picks a free one). It prints the port it listens on, then each build and tag.
"""
import hashlib
import io
import json
import sys
import tarfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

images = {}  # full image ID -> set of references


def find_image(name):
    """The full ID that a full or short ID, or a reference it was tagged with, names."""
    name = name.removeprefix("sha256:")
    for image_id, refs in images.items():
        if (len(name) >= 12 and image_id.startswith(name)) or name in refs or name + ":latest" in refs:
            return image_id
    return None


class Engine(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length", 0)))
        body = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0], 16)
            body += self.rfile.read(size)
            self.rfile.readline()
            if size == 0:
                return body

    def reply(self, status, items):
        data = b"".join(json.dumps(item).encode() + b"\r\n" for item in items)
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        body = self.read_body()
        if url.path.endswith("/build"):
            self.build(body, query)
        elif "/images/" in url.path and url.path.endswith("/tag"):
            self.tag(unquote(url.path.split("/images/", 1)[1][: -len("/tag")]), query)
        else:
            self.reply(404, [{"message": f"page not found: {url.path}"}])

    def build(self, context, query):
        digest = hashlib.sha256()
        with tarfile.open(fileobj=io.BytesIO(context), mode="r:*") as tar:
            files = sorted((m for m in tar.getmembers() if m.isfile()), key=lambda m: m.name)
            for member in files:
                digest.update(member.name.encode() + b"\0" + tar.extractfile(member).read() + b"\0")
        digest.update(query.get("buildargs", ["{}"])[0].encode())
        image_id = digest.hexdigest()
        refs = [t if ":" in t.rsplit("/", 1)[-1] else t + ":latest" for t in query.get("t", [])]
        images.setdefault(image_id, set()).update(refs)
        print(f"built {image_id[:12]} from {len(files)} files as {', '.join(refs) or 'no tag'}", flush=True)
        stream = [{"stream": f"Step 1/1 : context of {len(files)} files\n"}, {"stream": f"Successfully built {image_id[:12]}\n"}]
        self.reply(200, stream + [{"stream": f"Successfully tagged {ref}\n"} for ref in refs])

    def tag(self, name, query):
        image_id = find_image(name)
        if image_id is None:
            self.reply(404, [{"message": f"No such image: {name}"}])
            return
        ref = f"{query['repo'][0]}:{query.get('tag', ['latest'])[0]}"
        images[image_id].add(ref)
        print(f"tagged {image_id[:12]} as {ref}", flush=True)
        self.send_response(201)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 2375), Engine)
    print(f"docker engine stand-in listening on 127.0.0.1:{server.server_port}", flush=True)
    server.serve_forever()
