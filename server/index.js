// Parse Server for the app, on PostgreSQL. It makes sure the classes the app reads exist,
// with Config and Payment read-only for clients, and seeds the default Config on an empty one.
const { ParseServer } = require('parse-server');
const defaults = require('./config.json');

const port = Number(process.env.PARSE_PORT || 1337);
const serverURL = `http://localhost:${port}/parse`;
const appId = process.env.PARSE_APP_ID || 'dorlalia';
const masterKey = process.env.PARSE_MASTER_KEY || 'dorlalia-master';
const readOnly = { find: { '*': true }, get: { '*': true }, count: { '*': true },
  create: {}, update: {}, delete: {}, addField: {}, protectedFields: {} };
const schemas = {
  Config: { fields: { key: { type: 'String' }, value: { type: 'Number' } }, classLevelPermissions: readOnly },
  Payment: { fields: { userId: { type: 'String' }, value: { type: 'Number' } }, classLevelPermissions: readOnly },
  Balance: { fields: { value: { type: 'Number' }, source: { type: 'String' } } },
};

function rest(method, path, body) {
  return fetch(serverURL + path, {
    method,
    headers: { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json' },
    body: body && JSON.stringify(body),
  }).then((res) => res.json()).then((json) => {
    if (json.error && json.code !== 103) throw new Error(`${method} ${path}: ${json.error}`);
    return json;
  });
}

async function main() {
  await ParseServer.startApp({
    appId, masterKey, serverURL, port, mountPath: '/parse',
    databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/dorlalia',
    logsFolder: process.env.PARSE_LOGS || `${__dirname}/logs`,
  });
  for (const [className, schema] of Object.entries(schemas)) {
    const existing = await rest('GET', `/schemas/${className}`);
    if (!existing.className) {
      await rest('POST', `/schemas/${className}`, { className, ...schema });
    }
  }
  const { count } = await rest('GET', '/classes/Config?count=1&limit=0');
  if (count === 0) {
    for (const [key, value] of Object.entries(defaults)) {
      await rest('POST', '/classes/Config', { key, value });
    }
  }
  console.log(`ready on ${serverURL}`);
}

main().catch((e) => { console.error(e); process.exit(1); });
