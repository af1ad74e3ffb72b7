[playlist]
File1=http://localhost:8045/radio/one/stream.wav
Title1=Sample Radio One
File2=http://localhost:8045/radio/two/stream.wav
Title2=Sample Radio Two
NumberOfEntries=2
Version=2
