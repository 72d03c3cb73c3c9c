#!/usr/bin/env python3
"""Assembles a runnable Eclipse IDE from the target platform's jars in the local Maven repository and the
built plug-in: <out>/plugins/<BSN>_<version>.jar and <out>/configuration/config.ini.
Usage: assemble.py <out-dir> <plug-in jar>"""
import os, platform, re, shutil, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
out, plugin_jar = sys.argv[1], sys.argv[2]
repo = os.path.expanduser('~/.m2/repository')
arch = 'aarch64' if platform.machine() in ('aarch64', 'arm64') else 'x86_64'
START = {'org.apache.felix.scr': '@2:start', 'org.eclipse.equinox.common': '@2:start',
         'org.eclipse.equinox.event': '@2:start', 'org.eclipse.core.runtime': '@start',
         'org.apache.logging.log4j.api': '@start', 'org.apache.logging.log4j.core': '@start'}
jars = [plugin_jar]
for g, a, v in re.findall(r'<groupId>([^<]+)</groupId><artifactId>([^<]+)</artifactId><version>([^<]+)</version>',
                          open(os.path.join(root, 'belterio.target')).read()):
    if a.startswith(('junit', 'opentest4j', 'apiguardian')) or ('.linux.' in a and not a.endswith(arch)):
        continue
    jars.append(f"{repo}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.jar")

plugins, conf = os.path.join(out, 'plugins'), os.path.join(out, 'configuration')
shutil.rmtree(out, ignore_errors=True)
os.makedirs(plugins); os.makedirs(conf)
bundles, framework = [], None
for jar in jars:
    manifest = re.sub(r'\r?\n ', '', zipfile.ZipFile(jar).read('META-INF/MANIFEST.MF').decode('utf-8', 'replace'))
    headers = dict(l.split(':', 1) for l in manifest.splitlines() if ':' in l)
    bsn = headers.get('Bundle-SymbolicName', '').split(';')[0].strip()
    if not bsn:
        continue
    name = f"{bsn}_{headers.get('Bundle-Version', '0.0.0').strip()}.jar"
    shutil.copy(jar, os.path.join(plugins, name))
    if bsn == 'org.eclipse.osgi':
        framework = name
    elif bsn != 'org.eclipse.equinox.launcher':
        bundles.append(f'reference:file:{name}' + ('' if 'Fragment-Host' in headers else START.get(bsn, '')))
with open(os.path.join(conf, 'config.ini'), 'w') as c:
    c.write('osgi.bundles=' + ',\\\n  '.join(bundles) + '\n')
    c.write('osgi.bundles.defaultStartLevel=4\n')
    c.write(f'osgi.framework=file\\:plugins/{framework}\n')
    c.write('eclipse.application=org.eclipse.ui.ide.workbench\n')
print(len(bundles), 'bundles in', out)
