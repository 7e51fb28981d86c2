#!/usr/bin/env python3
"""Writes deps.lock (the parent pom: a flat dependency list) from the lists below; run from the project root.

Maven can't use Gradle-made poms as they come (AARs without a type, clashing exact ranges, desktop variants),
so this walks them as Gradle does: highest version wins, a Gradle-published pom's dependencyManagement
constrains modules in the graph, a multiplatform root stands for its -android/-jvm variant.
"""
import os, re, subprocess, sys
import xml.etree.ElementTree as ET

REPO = os.path.expanduser('~/.m2/repository')
MAIN = '''androidx.compose.ui:ui-android:1.9.4 androidx.compose.foundation:foundation-android:1.9.4
androidx.compose.runtime:runtime-android:1.9.4 androidx.compose.material3:material3-android:1.4.0
androidx.compose.material:material-icons-extended-android:1.7.8
androidx.compose.material3.adaptive:adaptive-android:1.2.0 androidx.activity:activity-compose:1.11.0
androidx.appcompat:appcompat:1.7.1 androidx.lifecycle:lifecycle-viewmodel-compose-android:2.9.4
androidx.lifecycle:lifecycle-runtime-compose-android:2.9.4 androidx.recyclerview:recyclerview:1.4.0
androidx.core:core:1.15.0 androidx.fragment:fragment:1.8.9
org.jetbrains.kotlinx:kotlinx-serialization-json-jvm:1.9.0 org.jetbrains.kotlinx:kotlinx-coroutines-android:1.10.2
org.maplibre.compose:maplibre-compose-android:0.12.1 org.maplibre.gl:android-sdk:12.0.1
co.touchlab:kermit-android:2.0.4 org.jetbrains.compose.components:components-resources-android:1.9.3
org.maplibre.spatialk:turf-jvm:0.6.1'''.split()
TEST = '''junit:junit:4.13.2 org.robolectric:robolectric:4.18.1 androidx.compose.ui:ui-test-junit4-android:1.9.3
androidx.compose.ui:ui-test-manifest:1.9.3 androidx.test:core:1.5.0 androidx.test:runner:1.5.0
androidx.test.ext:junit:1.1.5 androidx.test.espresso:espresso-core:3.5.0'''.split()
PROVIDED = ['org.robolectric:android-all:15-robolectric-14663667-2']  # the android.jar; Robolectric's runtime
# Served versions where poms ask for missing ones ('*' ends a prefix).
FORCE = {'androidx.compose.ui:ui-test*': '1.9.3', 'co.touchlab:kermit*': '2.0.4', 'androidx.fragment:fragment*': '1.8.9',
         'org.jetbrains.compose.components:components-resources*': '1.9.3',
         'org.robolectric:nativeruntime-dist-compat': '1.0.19'}
# Unserved variants (kermit's debug one: MAIN has kermit-android), desktop/iOS variants, and JetBrains
# forks that Gradle swaps for the AndroidX modules on Android.
SKIP = re.compile(r'co\.touchlab:kermit-android-debug|org\.jetbrains\.skiko:|org\.jetbrains\.androidx\.'
                  r'|org\.jetbrains\.compose\.(?!components:components-resources-android)|.*(window-core-jvm|uikit)')
EX = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
DEP = '<dependency><groupId>{}</groupId><artifactId>{}</artifactId><version>{}</version>'
models = {}


def vkey(v):
    """Gradle-like order: numbers numerically, a qualifier (alpha, rc…) before the release."""
    return [(2, int(t), '') if t.isdigit() else (0, 0, t.lower()) for t in re.findall(r'\d+|[a-zA-Z]+', v)] + [(1, 0, '')]


def forced(ga, v):
    return next((fv for k, fv in FORCE.items() if ga == k or (k[-1] == '*' and ga.startswith(k[:-1]))), v)


def model(g, a, v):
    """Effective pom: properties, dependencyManagement (parents and imported BOMs), dependencies."""
    if (g, a, v) in models:
        return models[g, a, v]
    path = f"{REPO}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"
    if not os.path.exists(path):  # one pom at a time: its parent and BOMs come through model() too
        subprocess.run(['mvn', '-B', '-q', 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:get',
                        f'-Dartifact={g}:{a}:{v}:pom', '-Dtransitive=false'], cwd='/')
        if not os.path.exists(path):
            sys.exit(f'not served (see FORCE, SKIP): {g}:{a}:{v}')
    text = open(path, encoding='utf-8').read()
    root = ET.fromstring(re.sub(r' xmlns="[^"]*"', '', text, 1).encode())
    par = root.find('parent')
    pm = model(*(par.findtext(k) for k in ('groupId', 'artifactId', 'version'))) if par is not None else {}
    props = {**pm.get('props', {}), **{c.tag: (c.text or '').strip() for c in root.find('properties') or []},
             'project.version': v, 'version': v, 'project.groupId': g, 'groupId': g,
             'project.parent.version': v if par is None else par.findtext('version')}
    m = models[g, a, v] = {'props': props, 'mgmt': dict(pm.get('mgmt', {})), 'deps': list(pm.get('deps', [])),
                           'gradle': 'published-with-gradle-metadata' in text, 'packaging': root.findtext('packaging') or 'jar'}

    def dep(e):
        d = {k: e.findtext(k) or '' for k in ('groupId', 'artifactId', 'version', 'scope', 'optional')}
        for _ in range(5):
            d = {k: re.sub(r'\$\{([^}]+)\}', lambda x: props.get(x[1], x[0]), s) for k, s in d.items()}
        d = {k: s.strip() for k, s in d.items()}
        return {**d, 'ga': d['groupId'] + ':' + d['artifactId']}

    for d in map(dep, root.findall('dependencyManagement/dependencies/dependency')):
        if d['scope'] == 'import':
            m['mgmt'] = {**model(d['groupId'], d['artifactId'], d['version'])['mgmt'], **m['mgmt']}
        else:
            m['mgmt'][d['ga']] = d
    for d in map(dep, root.findall('dependencies/dependency')):
        md = m['mgmt'].get(d['ga'], {})
        m['deps'].append({**d, 'version': d['version'] or md.get('version', ''), 'scope': d['scope'] or md.get('scope') or 'compile'})
    return m


def platform(g, a, deps):
    return [d for d in deps if d['ga'] in (f'{g}:{a}-android', f'{g}:{a}-jvm')]


def edges(g, a, v):
    """What Gradle follows: runtime dependencies, or only the platform variant of a multiplatform root."""
    ds = [d for d in model(g, a, v)['deps'] if d['scope'] in ('compile', 'runtime') and d['optional'] != 'true']
    return [(d['ga'], re.sub(r'^\[([^,\]]+).*$', r'\1', d['version'])) for d in (platform(g, a, ds)[:1] or ds)]


def resolve():
    """Module -> (version, needed by main code), walked again until the versions settle."""
    roots = dict(x.rsplit(':', 1) for x in MAIN + TEST)
    sel = dict(roots)
    while True:
        req, reach = {}, {}
        for group in (MAIN, TEST):
            seen, stack = set(), [x.rsplit(':', 1)[0] for x in group]
            while stack:
                ga = stack.pop()
                if ga in seen:
                    continue
                seen.add(ga)
                reach.setdefault(ga, group is MAIN)
                for cga, cv in edges(*ga.split(':'), sel[ga]):
                    if cv and not SKIP.match(cga):
                        cv = forced(cga, cv)
                        req.setdefault(cga, set()).add(cv)
                        sel.setdefault(cga, cv)
                        stack.append(cga)
        new = {ga: forced(ga, max(req.get(ga, set()) | {roots.get(ga, '0')}, key=vkey)) for ga in reach}
        for ga in reach:  # constraints of Gradle-published modules lift versions of modules in the graph
            m = model(*ga.split(':'), new[ga])
            for cga, d in m['mgmt'].items() if m['gradle'] else ():
                if cga in reach and d['version'] and d['version'][0] != '[':
                    new[cga] = forced(cga, max(new[cga], d['version'], key=vkey))
        if new == sel:
            return {ga: (v, reach[ga]) for ga, v in sel.items()}
        sel = new


out = []
for ga, (v, main) in sorted(resolve().items()):
    g, a = ga.split(':')
    m = model(g, a, v)
    if m['packaging'] != 'pom' and not platform(g, a, m['deps']):  # a multiplatform root only points on
        out.append(DEP.format(g, a, v) + '<type>aar</type>' * (m['packaging'] == 'aar') + '<scope>test</scope>' * (not main))
out += [DEP.format(*x.split(':')) + '<scope>provided</scope>' for x in PROVIDED]
open('deps.lock', 'w').write('''<?xml version="1.0" encoding="UTF-8"?>
<!-- Generated by scripts/resolve-deps.py: do not edit. -->
<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>ca.evletia.roadtripradar</groupId>
  <artifactId>deps</artifactId>
  <version>1</version>
  <packaging>pom</packaging>
  <dependencies>
''' + ''.join(f'    {d}{EX}</dependency>\n' for d in out) + '  </dependencies>\n</project>\n')
print(f'deps.lock: {len(out)} modules', file=sys.stderr)
