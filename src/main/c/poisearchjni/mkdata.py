#!/usr/bin/env python3
# Writes the bundled POI data read by libpoisearchjni (run from the project base):
#   src/main/res/raw/poifiles.def  definition: 2-byte key, format byte, 4-byte LE time, then text lines
#                                  "<version>" and "<file>\t<stamp>" for each data file
#   src/main/res/raw/charfluc.txt  character variants: one group a line, the first character is the
#                                  form the others fold to
#   src/main/res/raw/poidata.zip   station.dat, exit.dat, pref.dat (tab-separated lines)
# All text is Shift_JIS. Positions are milliseconds of arc on the Tokyo datum.
import math, zipfile

VERSION, TIME = "20250401", 1743433200   # 2025-04-01 00:00 JST
KEY = b"PD"

# code, name, reading, city code, city, WGS84 lat, lon, exits "name:dir:metres" (dir 0=N, clockwise by 45 deg)
STATIONS = """
1001 東京 とうきょう 13101 千代田区 35.681236 139.767125 丸の内北口:7:150,丸の内南口:5:150,八重洲北口:1:150,八重洲南口:3:150
1002 有楽町 ゆうらくちょう 13101 千代田区 35.675069 139.763328 中央口:6:60,日比谷口:5:80,京橋口:1:90
1003 新橋 しんばし 13103 港区 35.666195 139.758587 日比谷口:6:80,銀座口:1:90,烏森口:5:90
1004 品川 しながわ 13103 港区 35.628471 139.738760 高輪口:6:120,港南口:2:120
1005 渋谷 しぶや 13113 渋谷区 35.658034 139.701636 ハチ公口:7:100,東口:2:100,西口:6:100,南口:4:150
1006 原宿 はらじゅく 13113 渋谷区 35.670168 139.702687 表参道口:4:80,竹下口:0:80
1007 新宿 しんじゅく 13104 新宿区 35.690921 139.700258 東口:2:120,西口:6:120,南口:4:180
1008 池袋 いけぶくろ 13116 豊島区 35.728926 139.710380 東口:2:120,西口:6:120,北口:0:200
1009 上野 うえの 13106 台東区 35.713768 139.777254 公園口:6:120,不忍口:5:150,浅草口:2:100
1010 秋葉原 あきはばら 13101 千代田区 35.698383 139.773072 電気街口:6:80,昭和通り口:2:100,中央改札口:0:60
1011 神田 かんだ 13101 千代田区 35.691690 139.770883 北口:0:80,南口:4:80,東口:2:60,西口:6:60
1012 御茶ノ水 おちゃのみず 13101 千代田区 35.699631 139.765012 御茶ノ水橋口:6:100,聖橋口:2:100
1013 四ツ谷 よつや 13104 新宿区 35.686041 139.730644 四ツ谷口:0:60,赤坂口:4:80,麹町口:2:70
1014 表参道 おもてさんどう 13103 港区 35.665247 139.712314 A1出口:6:80,A4出口:1:70,B1出口:3:80
1015 赤坂見附 あかさかみつけ 13103 港区 35.677021 139.737003 A出口:2:100,B出口:4:60,10番出口:0:90
1016 銀座 ぎんざ 13102 中央区 35.671989 139.763965 A1出口:1:60,A7出口:3:90,C1出口:5:80
1017 浜松町 はままつちょう 13103 港区 35.655646 139.757101 北口:0:80,南口:4:80
1018 大手町 おおてまち 13101 千代田区 35.684856 139.766086 A1出口:6:120,B1出口:2:100,C1出口:4:110
1019 日本橋 にほんばし 13102 中央区 35.682078 139.773516 B1出口:6:80,B5出口:2:80,C4出口:4:90
1020 田町 たまち 13103 港区 35.645736 139.747575 西口:6:80,東口:2:80
1021 五反田 ごたんだ 13109 品川区 35.626446 139.723444 東口:2:80,西口:6:80
1022 目黒 めぐろ 13109 品川区 35.633998 139.715828 東口:2:70,西口:6:70
1023 恵比寿 えびす 13113 渋谷区 35.646690 139.710106 東口:2:80,西口:6:80
1024 代々木 よよぎ 13113 渋谷区 35.683061 139.702042 東口:2:60,西口:6:60
1025 高田馬場 たかだのばば 13104 新宿区 35.712285 139.703782 早稲田口:1:80,戸山口:4:80
1026 目白 めじろ 13116 豊島区 35.721204 139.706587 改札口:2:50
1027 大塚 おおつか 13116 豊島区 35.731401 139.728662 北口:0:60,南口:4:60
1028 巣鴨 すがも 13116 豊島区 35.733492 139.739345 正面口:1:60,南口:4:70
1029 日暮里 にっぽり 13118 荒川区 35.727772 139.770987 東口:2:80,西口:6:80,北改札口:0:120
1030 御徒町 おかちまち 13106 台東区 35.707438 139.774632 北口:0:80,南口:4:80
1031 水道橋 すいどうばし 13101 千代田区 35.702071 139.753421 東口:2:90,西口:6:90
1032 飯田橋 いいだばし 13101 千代田区 35.702083 139.745023 東口:2:100,西口:6:150
1033 市ケ谷 いちがや 13101 千代田区 35.691173 139.735451 改札口:0:50,1番出口:3:80
1034 新大久保 しんおおくぼ 13104 新宿区 35.701306 139.700044 改札口:2:40
1035 浅草 あさくさ 13106 台東区 35.711883 139.798259 1番出口:1:80,A4出口:5:90
1036 六本木 ろっぽんぎ 13103 港区 35.662836 139.731443 1番出口:7:80,3番出口:1:80
1037 築地 つきじ 13102 中央区 35.667999 139.772185 1番出口:1:60,2番出口:5:60
1038 霞ケ関 かすみがせき 13101 千代田区 35.673838 139.750899 A2出口:7:90,B2出口:3:100
"""

PREFS = """北海道 青森県 岩手県 宮城県 秋田県 山形県 福島県 茨城県 栃木県 群馬県 埼玉県 千葉県 東京都 神奈川県
新潟県 富山県 石川県 福井県 山梨県 長野県 岐阜県 静岡県 愛知県 三重県 滋賀県 京都府 大阪府 兵庫県 奈良県 和歌山県
鳥取県 島根県 岡山県 広島県 山口県 徳島県 香川県 愛媛県 高知県 福岡県 佐賀県 長崎県 熊本県 大分県 宮崎県 鹿児島県 沖縄県""".split()
# area code of each prefecture: 1 北海道 2 東北 3 関東 4 中部 5 近畿 6 中国 7 四国 8 九州・沖縄
AREAS = [1] + [2] * 6 + [3] * 7 + [4] * 9 + [5] * 7 + [6] * 5 + [7] * 4 + [8] * 8

# one group a line, the first character is the folded form; katakana fold to hiragana (written below)
FLUC = ["けヶ", "沢澤", "辺邊邉", "斉斎齋齊", "桜櫻", "竜龍", "国國", "浜濱", "島嶋嶌", "条條", "滝瀧", "じぢ", "ずづ"]


def tokyo_ms(lat, lon):
    # WGS84 degrees to Tokyo datum ms (same approximation as the stand-in server's place list)
    return (round((lat + 0.00010695 * lat - 0.000017464 * lon - 0.0046017) * 3600000),
            round((lon + 0.000046038 * lat + 0.000083043 * lon - 0.010040) * 3600000))


def sj(text):
    return text.encode("shift_jis")


def main():
    st, ex = [], []
    for line in STATIONS.strip().splitlines():
        code, name, yomi, city, cname, lat, lon, exits = line.split()
        mlat, mlon = tokyo_ms(float(lat), float(lon))
        st.append("\t".join([code, name, yomi, city[:2], city, cname, str(mlat), str(mlon)]))
        k = 3600000 / 111320.0
        for e in exits.split(","):
            ename, d, m = e.split(":")
            a = math.radians(int(d) * 45)
            elat = mlat + round(int(m) * math.cos(a) * k)
            elon = mlon + round(int(m) * math.sin(a) * k / math.cos(math.radians(mlat / 3600000.0)))
            ex.append("\t".join([code, ename, d, str(elat), str(elon)]))
    pref = ["%d\t%s\t%d" % (i + 1, n, AREAS[i]) for i, n in enumerate(PREFS)]
    files = {"station.dat": st, "exit.dat": ex, "pref.dat": pref}

    raw = "src/main/res/raw/"
    with zipfile.ZipFile(raw + "poidata.zip", "w", zipfile.ZIP_DEFLATED) as z:
        for fn, lines in files.items():
            z.writestr(zipfile.ZipInfo(fn, (2025, 4, 1, 0, 0, 0)), sj("\n".join(lines) + "\n"))
    with open(raw + "poifiles.def", "wb") as f:
        f.write(KEY + b"\x01" + TIME.to_bytes(4, "little") + b"\n")
        f.write((VERSION + "\n" + "".join("%s\t%s\n" % (fn, VERSION) for fn in files)).encode("ascii"))
    kata = "ァアィイゥウェエォオカガキギクグケゲコゴサザシジスズセゼソゾタダチヂッツヅテデトドナニヌネノ" \
           "ハバパヒビピフブプヘベペホボポマミムメモャヤュユョヨラリルレロヮワヰヱヲン"
    hira = "".join(chr(ord(c) - 0x60) for c in kata)
    with open(raw + "charfluc.txt", "wb") as f:
        f.write(sj("".join(h + k + "\n" for h, k in zip(hira, kata)) + "\n".join(FLUC) + "\n"))


main()
